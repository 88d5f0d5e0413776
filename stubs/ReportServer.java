/*
 * Stand-in for the report server behind ysp.log.report-url, which cannot be had here. Not compiled
 * into the starter; run it as: java stubs/ReportServer.java [port]   (default port 18080)
 * Listens on 127.0.0.1 and prints one line per request: the method, the path and the query's
 * parameters decoded, in order. Answers 200, or 400 when BossId is missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("ReportServer listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        StringBuilder line = new StringBuilder(exchange.getRequestMethod())
                .append(' ').append(exchange.getRequestURI().getPath());
        boolean hasBossId = false;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                hasBossId |= "BossId".equals(key) && !value.isEmpty();
                line.append(' ').append(key).append('=').append(value);
            }
        }
        System.out.println(line);
        System.out.flush();
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] body = (hasBossId ? "ok" : "BossId missing").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(hasBossId ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
