/*
 * Stand-in for the game's own server ("venus"), which can't be had here: a small HTTP server on
 * loopback for the billing receipt posts and the push sign-up post. It answers one line of JSON:
 * venus_status 1 to a POST that carries an Authorization header and an activityList parameter,
 * venus_status 2 with a message otherwise. It keeps the bodies it received.
 */
package jp.torrevia.neptune.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

public class VenusServer {

    private final HttpServer server;

    /** The form bodies of the posts received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    public VenusServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
        received.add(body);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean hasActivityList = false;
        for (String pair : body.split("&")) {
            if (URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").equals("activityList")) {
                hasActivityList = true;
            }
        }
        String reply;
        if ("POST".equals(exchange.getRequestMethod()) && auth != null && !auth.isEmpty() && hasActivityList) {
            reply = "{\"venus_status\":1}\n";
        } else {
            reply = "{\"venus_status\":2,\"message\":\"bad request: Authorization header and activityList are required\"}\n";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
