package com.jalmetro.nubia.walletservice.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Http4XmlTest {
    private HttpServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> post(String path, String xml) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Http4Xml.getInstance().postXmlData(url, xml, new Http4Xml.Http4XmlCallback() {
            public void onStart() {
                events.add("start " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onSueccess(String body) {
                events.add("ok " + (Looper.myLooper() == Looper.getMainLooper()) + " " + body);
            }

            public void onFail(Exception e) {
                events.add("fail " + e.getMessage());
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void postsXmlAndGivesTheBodyOnTheMainThread() throws Exception {
        String xml = "<openTsm><operationDes>成功</operationDes></openTsm>";
        assertEquals(List.of("start true", "ok true " + xml), post("/ok", xml));
    }

    @Test
    public void reportsAnErrorStatusAsFailure() throws Exception {
        assertEquals(List.of("start true", "fail 500"), post("/err", "<a/>"));
    }
}
