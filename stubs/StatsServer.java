/*
 * Stand-in for the stats server, which can't be had here: the app's one-time upload
 * (AppManager.uploadStats) is sent to it through the stats_url setting. It answers a POST to
 * /stats with 200 and prints each upload's form fields on one line.
 *
 * Run: java stubs/StatsServer.java [port]   (port 8765 by default, the one in stats_url)
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stats", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                StringBuilder line = new StringBuilder();
                String form = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                for (String field : form.split("&")) {
                    line.append(line.length() == 0 ? "" : " ")
                            .append(URLDecoder.decode(field, StandardCharsets.UTF_8));
                }
                System.out.println(line);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("stats server stand-in on http://localhost:" + port + "/stats");
    }
}
