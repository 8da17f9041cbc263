/*
 * Drives ApduOperDMUtil against local HTTP endpoints: TsmStandIn playing a script, a handler with
 * a canned reply, or a port where nothing listens. It checks the one callback each operation
 * produces. run() starts the operation, pumps the main looper for up to 10 s, and returns "success
 * id result", "fail id message" or null. Common's static fields outlive each test, so setUp resets
 * the ones the operation reads.
 */
package com.jalmetro.nubia.walletservice.command;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalmetro.nubia.walletservice.utils.Common;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import tsm.TsmStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApduOperDMUtilTest {
    private HttpServer server;
    /**
     * The body the handler in the third test sends back; it is changed between the two runs.
     */
    private String cannedReply;

    @Before
    public void setUp() {
        // With both cleared, the operation must get the SEID from the card; the first test checks
        // the value it found.
        Common.seid = Common.cplc = null;
        Common.imei = "IMEI";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String run(int label, String aid) throws InterruptedException {
        String[] outcome = new String[1];
        ApduOperDMUtil util = new ApduOperDMUtil(label, RuntimeEnvironment.getApplication(), new ApduOperCallBack() {
            public void apduSuccess(int operId, String result) {
                outcome[0] = "success " + operId + " " + result;
            }

            public void apduFail(int operId, String errorMsg) {
                outcome[0] = "fail " + operId + " " + errorMsg;
            }
        });
        if (aid != null) {
            util.requestEseOper("1", aid, "AUTH");
        } else {
            util.requestEseOtherOper();
        }
        // If no callback arrives within 10 s, run returns null and the caller's assertEquals fails
        // on it.
        for (long end = System.currentTimeMillis() + 10000; outcome[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void runsEachBatchOfTheScriptOnTheEseAndSucceeds() throws Exception {
        // The path is relative to the working directory, which is the project root under Maven.
        server = TsmStandIn.start(0, Path.of("stubs/tsm/batches.txt"));
        Common.streamUrl = url();
        // The operId given back equals the label, 12. The text is the final description TsmStandIn
        // sends once every batch has run.
        assertEquals("success 12 操作成功", run(12, "A0000003330101"));
        // The card's default CPLC gives this SEID, hex digits 25 to 36 of the CPLC value.
        assertEquals("00A1B2C3D4E5", Common.seid);
    }

    @Test
    public void reportsAnUnexpectedSwAndTheServersFailure() throws Exception {
        Path script = Files.createTempFile("tsm", ".txt");
        script.toFile().deleteOnExit();
        // One batch of two commands. The card answers GET DATA for tag 00CF with 6A88, which is
        // not in the accepted 6A82,6A83, so the library reports index 2 with SW 6A88, and
        // TsmStandIn's failure text comes back through apduFail.
        Files.writeString(script, "00A4040008A000000151000000 9000\n80CA00CF00 6A82,6A83\n");
        server = TsmStandIn.start(0, script);
        Common.streamUrl = url();
        assertEquals("fail 14 第2条指令失败, SW: 6A88", run(14, null));
    }

    @Test
    public void failsOnAReplyWithoutOpenTsmOrABatchWithoutApdu() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = cannedReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Common.streamUrl = url();
        cannedReply = "<html>busy</html>";
        // A reply that is not openTsm XML fails with the raw body as its message.
        assertEquals("fail 13 <html>busy</html>", run(13, null));
        cannedReply = "<openTsm><operationResult>0000000</operationResult><operationDes>d</operationDes>"
                + "<finishFlag>01</finishFlag><CAPDUList><CAPDUInfomation><index>1</index><SW>9000</SW>"
                + "</CAPDUInfomation></CAPDUList></openTsm>";
        // A command entry with an SW but no APDU makes the operation fail with "-2".
        assertEquals("fail 13 -2", run(13, null));
    }

    @Test
    public void failsWithoutAServerOrForAnUnknownLabel() throws Exception {
        // The socket is closed when the try block ends, so nothing listens on that port and the
        // request cannot connect, which gives "-1".
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Common.streamUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        assertEquals("fail 11 -1", run(11, "A000000151000000"));
        // Label 15 names no operation and fails with the unknown-type message given here.
        assertEquals("fail 15 请求的操作类型不存在", run(15, null));
    }
}
