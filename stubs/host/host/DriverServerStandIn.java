/*
 * Stand-in (stubs/host) for the driver server, which can't be had here: an HTTP server on
 * 127.0.0.1 answering POST /api/driver/batch with 401 for a wrong Bearer token, 400 for a body
 * that is not a JSON array, else 200, keeping the events it received.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class DriverServerStandIn {
    public final HttpServer server;
    public final String token;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** When not 0, every batch is answered with this status and kept nowhere. */
    public volatile int failWith;
    /** Runs while a batch is being received, before the answer. */
    public volatile Runnable duringUpload;

    public DriverServerStandIn(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/driver/batch", this::handle);
        server.start();
    }

    /** The address that the app's "server" preference is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (duringUpload != null) {
            duringUpload.run();
        }
        int status = failWith;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (status == 0) {
            try {
                JSONArray batch = new JSONArray(body);
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.get(i).toString());
                }
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
