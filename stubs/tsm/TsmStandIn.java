/*
 * Plain stand-in for the TSM server (a server that commands other machines; not rebuilt). It plays
 * a script of APDU batches to the library's openTsm sessions over HTTP on 127.0.0.1.
 *
 * Run: java stubs/tsm/TsmStandIn.java PORT SCRIPT
 * SCRIPT holds one command a line, "APDU SW[,SW...]" (the SWs accepted for it); a blank line ends a
 * batch. A request without <Result> starts a session and gets batch 1; <Result>0</Result> gets the
 * next batch, or finishFlag 00 with operationResult 0000000 when none is left; <Result>1</Result>
 * gets finishFlag 00 with a failure code and the index and SW the request reported.
 */
package tsm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsmStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("TSM stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path script) throws IOException {
        List<List<String[]>> batches = readScript(script);
        int[] next = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("request: " + request);
            String reply;
            synchronized (next) {
                reply = reply(request, batches, next);
            }
            System.out.println("reply: " + reply);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static List<List<String[]>> readScript(Path script) throws IOException {
        List<List<String[]>> batches = new ArrayList<>();
        List<String[]> batch = new ArrayList<>();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                if (!batch.isEmpty()) {
                    batches.add(batch);
                }
                batch = new ArrayList<>();
            } else {
                batch.add(line.trim().split("\\s+", 2));
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    private static String reply(String request, List<List<String[]>> batches, int[] next) {
        String type = find(request, "<business type=\"([^\"]*)\"");
        String result = find(request, "<Result>(.*?)</Result>");
        if (result == null) {
            next[0] = 0;
        } else if (!result.equals("0")) {
            return envelope("0000001", "第" + find(request, "<index>(.*?)</index>") + "条指令失败, SW: "
                    + find(request, "<SW>(.*?)</SW>"), "00", type, "");
        }
        if (next[0] >= batches.size()) {
            return envelope("0000000", "操作成功", "00", type, "");
        }
        StringBuilder list = new StringBuilder("<CAPDUList>");
        List<String[]> batch = batches.get(next[0]++);
        for (int i = 0; i < batch.size(); i++) {
            list.append("<CAPDUInfomation><index>").append(i + 1).append("</index><APDU>")
                    .append(batch.get(i)[0]).append("</APDU>");
            for (String sw : batch.get(i)[1].split(",")) {
                list.append("<SW>").append(sw.trim()).append("</SW>");
            }
            list.append("</CAPDUInfomation>");
        }
        return envelope("0000000", "第" + next[0] + "组指令", "01", type, list.append("</CAPDUList>").toString());
    }

    private static String envelope(String code, String desc, String finishFlag, String type, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><openTsm version=\"01\"><operationResult>" + code
                + "</operationResult><operationDes>" + desc + "</operationDes><finishFlag>" + finishFlag
                + "</finishFlag><business type=\"" + type + "\">" + body + "</business></openTsm>";
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
