/*
 * Checks the Http4Xml singleton's asynchronous POST against a local echo server. Each request gets
 * onStart and then onSueccess or onFail, and the callbacks that record their thread report the
 * main looper. Two overlapping requests each get their own body. The callbacks append to events,
 * and await pumps the main looper until enough events have arrived.
 */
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
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Http4XmlTest {
    private HttpServer server;
    /**
     * Written by the callbacks and read by await, both on the test thread, since idle() runs the
     * posted callbacks there.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Path /ok gives 200 and any other path 500; either way the body is the request's own
            // XML echoed back.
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

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Http4Xml.Http4XmlCallback callback(String who) {
        return new Http4Xml.Http4XmlCallback() {
            public void onStart() {
                // Records whether the callback ran on the main looper; every expected list wants
                // true.
                events.add(who + "start " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onSueccess(String body) {
                events.add(who + "ok " + (Looper.myLooper() == Looper.getMainLooper()) + " " + body);
            }

            public void onFail(Exception e) {
                // Only the message is recorded; for a 500 status the test expects it to be "500".
                events.add(who + "fail " + e.getMessage());
            }
        };
    }

    /**
     * Returns the live list, not a copy, once count events are in or 10 s have passed.
     */
    private List<String> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    private List<String> post(String path, String xml) throws InterruptedException {
        Http4Xml.getInstance().postXmlData(url(path), xml, callback(""));
        // One request yields two events: start, then ok or fail.
        return await(2);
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

    @Test
    public void givesEachOfTwoOverlappingRequestsItsOwnReply() throws Exception {
        Http4Xml.getInstance().postXmlData(url("/ok"), "<a/>", callback("1 "));
        Http4Xml.getInstance().postXmlData(url("/ok"), "<b/>", callback("2 "));
        // The list is copied and sorted because the order of the two replies is not fixed. Sorted,
        // "1 ok" comes before "1 start" since 'o' < 's'. Each callback seeing its own <a/> or <b/>
        // shows the replies were not swapped.
        List<String> got = new ArrayList<>(await(4));
        Collections.sort(got);
        assertEquals(List.of("1 ok true <a/>", "1 start true", "2 ok true <b/>", "2 start true"), got);
    }
}
