/*
 * Base of the stand-in servers that answer without the backend's envelope (the Cunnar cloud, the
 * company-information API): the JDK's HTTP server on 127.0.0.1, query and form fields, JSON replies,
 * and refusals as an HTTP status with a JSON body.
 */
package com.welvivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public abstract class PlainServer<S extends PlainServer<S>> {

    /** A refusal: the HTTP status and the JSON body answered. */
    public static class Refused extends RuntimeException {
        final int status;
        final Object body;

        public Refused(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** "METHOD /path" of every request, in order, for tests and runs to read. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /** The root address, e.g. http://127.0.0.1:40123. */
    public String root;

    /**
     * Answers one request: a byte[] is sent as the given content type, anything else as JSON; null
     * when the answer was already sent.
     */
    protected abstract Object answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception;

    /** Starts on a free port and sets the system property that names the server's root. */
    @SuppressWarnings("unchecked")
    public S start(String property) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(property, root);
        return (S) this;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        calls.add(exchange.getRequestMethod() + " " + path);
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        BackendServer.parseForm(exchange.getRequestURI().getRawQuery(), fields);
        BackendServer.parseForm(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            params.put(e.getKey(), e.getValue().get(0));
        }
        try {
            Object reply = answer(exchange, path, params);
            if (reply instanceof byte[]) {
                BackendServer.send(exchange, 200, type(path), (byte[]) reply);
            } else if (reply != null) {
                json(exchange, 200, reply);
            }
        } catch (Refused e) {
            json(exchange, e.status, e.body);
        } catch (Exception e) {
            json(exchange, 500, Map.of("error", String.valueOf(e)));
        }
    }

    /** The content type of a byte[] answer. */
    protected String type(String path) {
        return "application/octet-stream";
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        BackendServer.send(exchange, status, "application/json;charset=UTF-8",
                BackendServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
