// Stand-in for the licence cloud, which can't be had here: it listens on 127.0.0.1 (the port is
// the argument, 19880 by default), prints each request it gets and, like every licence-server
// stand-in, always refuses: {"ok":false,"reason":"bad"}, whatever is posted.
// Run: java stubs/LicenseCloud.java 19880, and start the app with -Dcashier.cloud=http://127.0.0.1:19880
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseCloud {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19880;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "{\"ok\":false,\"reason\":\"bad\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("licence cloud stand-in on http://127.0.0.1:" + port + "/activate");
    }
}
