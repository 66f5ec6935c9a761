/*
 * Stand-in for Twitter's API, which can't be reached here: a small HTTP server on loopback for the
 * calls twitter4j makes. OAuth 1.0a: a request token (remembering its callback), the authorization
 * page (the user's approval: it sends the browser on to the callback with a verifier), an access
 * token for a request token and its verifier; then status updates with and without media, taken
 * only with an access token it issued (401 otherwise, as for a revoked token). The posted text comes
 * back in the status, and the server keeps the statuses it received. Signatures are not checked.
 * twitter4j is pointed at it by its own twitter4j.* system properties (configureTwitter4j).
 */
package jp.torrevia.neptune.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import org.json.JSONObject;

public class TwitterServer {

    /** A status the server received: its text and its image (null without one). */
    public static class Status {
        public final String text;
        public final byte[] media;

        Status(String text, byte[] media) {
            this.text = text;
            this.media = media;
        }
    }

    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_[a-z_]+)=\"([^\"]*)\"");

    private final HttpServer server;
    private int next = 0;
    /** request token -> [secret, callback, verifier] */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
    /** access token -> secret */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

    /** The statuses posted, in order. */
    public final List<Status> statuses = new CopyOnWriteArrayList<Status>();

    public TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points twitter4j (every ConfigurationBuilder made from now on) at this server. */
    public void configureTwitter4j() {
        System.setProperty("twitter4j.restBaseURL", url() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", url() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", url() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", url() + "oauth/access_token");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String newId(String prefix) {
        return prefix + (++next);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        Map<String, String> params = new HashMap<String, String>();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] media = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            media = multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String token = params.get("oauth_token");

        if (path.equals("/oauth/request_token") && params.containsKey("oauth_callback")) {
            String req = newId("req-");
            String secret = newId("reqsecret-");
            requestTokens.put(req, new String[] {secret, params.get("oauth_callback"), null});
            reply(exchange, 200, "text/plain", "oauth_token=" + req + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && token != null && requestTokens.containsKey(token)) {
            // The user approves at once: the browser goes on to the callback with a verifier.
            String[] req = requestTokens.get(token);
            req[2] = newId("verifier-");
            String callback = req[1] + (req[1].contains("?") ? "&" : "?") + "oauth_token=" + token
                    + "&oauth_verifier=" + req[2];
            exchange.getResponseHeaders().set("Location", callback);
            reply(exchange, 302, "text/html", "<a href=\"" + callback + "\">continue</a>");
        } else if (path.equals("/oauth/access_token") && token != null && requestTokens.containsKey(token)
                && requestTokens.get(token)[2] != null
                && requestTokens.get(token)[2].equals(params.get("oauth_verifier"))) {
            requestTokens.remove(token);
            String access = newId("access-");
            String secret = newId("accesssecret-");
            accessTokens.put(access, secret);
            reply(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
                    + "&user_id=1&screen_name=neptune");
        } else if (path.startsWith("/oauth/")) {
            reply(exchange, 401, "text/plain", "Invalid request token or verifier.");
        } else if ((path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json"))
                && "POST".equals(exchange.getRequestMethod())) {
            String text = params.get("status");
            if (token == null || !accessTokens.containsKey(token)) {
                reply(exchange, 401, "application/json",
                        "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (text == null || text.isEmpty()) {
                reply(exchange, 403, "application/json",
                        "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
            } else {
                statuses.add(new Status(text, media));
                JSONObject status = new JSONObject();
                try {
                    status.put("id", statuses.size());
                    status.put("text", text);
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
                reply(exchange, 200, "application/json", status.toString());
            }
        } else {
            reply(exchange, 404, "application/json",
                    "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** Puts the text parts into params and returns the bytes of the file part (null if none). */
    private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
        // ISO-8859-1 keeps one char per byte, so the file part comes back unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
