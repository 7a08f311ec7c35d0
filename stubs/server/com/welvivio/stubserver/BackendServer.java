/*
 * Stand-in for the app's own backend (AppConfig.URL_ROOT_HTTPS / URL_ROOT_HTTP): plain Java on the
 * JDK's built-in HTTP server, state in memory, on 127.0.0.1. Every reply is {"data": …, "apiVersion": …}
 * or {"error": {"code", "message"}}; the member is known by the session cookie the login sets, and a
 * csrftoken header is sent with every reply. Back-office calls live under /backoffice/.
 */
package com.welvivio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * serve handles every request in the same order. It records the call, then merges the query, the
 * form body or the JSON body into Request.params, where JSON values that are not strings are kept
 * as their JSON text. It finds the member through the connect.sid cookie, going from the sessions
 * map to a mobile and then to members, calls the handler stored under "METHOD path", and wraps the
 * result; a byte[] result is sent raw. If the handler changed r.member, which happens when login
 * sets it or logout clears it, a new session id goes out in the cookie; after logout that id is
 * never stored, so it maps to no member. An ApiError still answers HTTP 200 with an error body,
 * while any other exception answers 500. The services map on each member is shared by credit,
 * remaining and spend, and remaining gives 0 once validDate has passed.
 */
public class BackendServer {

    /** A failure the app shows: {"error": {"code", "message"}}. */
    public static class ApiError extends RuntimeException {
        public final String code;

        public ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, path, query and form (or JSON) fields, and the session's member. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        public byte[] body;
        public Map<String, Object> member;

        public String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String get(String name, String fallback) {
            String value = get(name);
            return value == null ? fallback : value;
        }

        public List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        public Map<String, Object> member() {
            if (member == null) {
                throw new ApiError("NOT_LOGIN", "请先登录");
            }
            return member;
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String SESSION = "connect.sid";

    private HttpServer server;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Members by mobile. */
    public final Map<String, Map<String, Object>> members = new ConcurrentHashMap<String, Map<String, Object>>();
    /** "METHOD /path" of every request, in order, for tests and runs to read. */
    public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private int nextId = 1;

    public BackendServer() {
        addMember("13800000000", "123456", "张明", "1");
        route("POST", "/user/quickLogin", new Handler() {
            public Object handle(Request r) {
                Map<String, Object> member = members.get(r.get("name", ""));
                if (member == null || !member.get("password").equals(r.get("password"))) {
                    throw new ApiError("LOGIN_FAILED", "用户名或密码错误");
                }
                r.member = member;
                return user(member);
            }
        });
        AccountRoutes.register(this);
        FileRoutes.register(this);
        ConsultRoutes.register(this);
        CunnarRoutes.register(this);
        OrderRoutes.register(this);
        ContractRoutes.register(this);
        InvoiceRoutes.register(this);
        LetterRoutes.register(this);
        ReviewRoutes.register(this);
        TrainRoutes.register(this);
    }

    public synchronized String newId() {
        return String.format("%024x", nextId++);
    }

    public Map<String, Object> addMember(String mobile, String password, String name, String sex) {
        Map<String, Object> member = new LinkedHashMap<String, Object>();
        member.put("_id", newId());
        member.put("id", mobile);
        member.put("password", password);
        member.put("name", name);
        member.put("sex", sex);
        members.put(mobile, member);
        return member;
    }

    /** The member's services: type (ST0001…) → {total, used, validDate (epoch ms)}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> services(Map<String, Object> member) {
        return (Map<String, Map<String, Object>>) member.computeIfAbsent("services",
                k -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    /** Credits amount uses of a service, valid until the given time. */
    public static void credit(Map<String, Object> member, String type, int amount, long validUntil) {
        Map<String, Object> service = services(member).computeIfAbsent(type, k -> new LinkedHashMap<String, Object>());
        service.put("total", (Integer) service.getOrDefault("total", 0) + amount);
        service.putIfAbsent("used", 0);
        service.put("validDate", Math.max(validUntil, ((Number) service.getOrDefault("validDate", 0L)).longValue()));
    }

    public static int remaining(Map<String, Object> member, String type) {
        Map<String, Object> service = services(member).get(type);
        if (service == null || ((Number) service.get("validDate")).longValue() < System.currentTimeMillis()) {
            return 0;
        }
        return (Integer) service.get("total") - (Integer) service.get("used");
    }

    /** Spends one use of a service, or answers OUT_OF_SERVICE when none is left. */
    public static synchronized void spend(Map<String, Object> member, String type) {
        if (remaining(member, type) <= 0) {
            throw new ApiError("OUT_OF_SERVICE", "该项服务已没有剩余量");
        }
        Map<String, Object> service = services(member).get(type);
        service.put("used", (Integer) service.get("used") + 1);
    }

    /** The User the app reads: {_id, id, name, extend: {sex, mobile}}. */
    public static Map<String, Object> user(Map<String, Object> member) {
        Map<String, Object> extend = new LinkedHashMap<String, Object>();
        extend.put("sex", member.get("sex"));
        extend.put("mobile", member.get("id"));
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("_id", member.get("_id"));
        user.put("id", member.get("id"));
        user.put("name", member.get("name"));
        user.put("extend", extend);
        return user;
    }

    /** A JSON object of key, value pairs, in their order. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** ISO UTC with milliseconds, as the app's TimeUtils.formatServerTime reads it. */
    public static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A paged list as the app reads it: {items, totalItems}, cut by skip and limit. */
    public static Map<String, Object> page(Request r, List<?> all) {
        int skip = Integer.parseInt(r.get("skip", "0"));
        int limit = Integer.parseInt(r.get("limit", String.valueOf(all.size())));
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("items", all.subList(Math.min(skip, all.size()), Math.min(skip + limit, all.size())));
        page.put("totalItems", all.size());
        return page;
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The handler of a route, or null: for routes that answer some cases of a route another file serves. */
    Handler handler(String method, String path) {
        return routes.get(method + " " + path);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.body = readAll(exchange.getRequestBody());
        calls.add(r.method + " " + r.path);
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("application/json") && r.body.length > 0) {
            Map<?, ?> json = GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), Map.class);
            for (Map.Entry<?, ?> e : json.entrySet()) {
                r.params.computeIfAbsent(String.valueOf(e.getKey()), k -> new ArrayList<String>())
                        .add(e.getValue() instanceof String ? (String) e.getValue() : GSON.toJson(e.getValue()));
            }
        }
        String sid = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        if (sid != null && sessions.containsKey(sid)) {
            r.member = members.get(sessions.get(sid));
        }
        Map<String, Object> before = r.member;
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        int status = 200;
        try {
            Handler handler = routes.get(r.method + " " + r.path);
            if (handler == null) {
                throw new ApiError("NOT_FOUND", r.method + " " + r.path);
            }
            Object data = handler.handle(r);
            if (data instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) data);
                return;
            }
            reply.put("data", data);
            reply.put("apiVersion", "1.0");
        } catch (ApiError e) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            reply.put("error", error);
        } catch (Exception e) {
            status = 500;
            reply.put("error", Map.of("code", "SERVER_ERROR", "message", String.valueOf(e)));
        }
        if (r.member != before) {
            String newSid = UUID.randomUUID().toString();
            if (r.member != null) {
                sessions.put(newSid, (String) r.member.get("id"));
            }
            exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + newSid + "; Path=/; HttpOnly");
        }
        exchange.getResponseHeaders().add("csrftoken", "stand-in-csrf");
        send(exchange, status, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals(SESSION) && pair.length > 1) {
                return pair[1];
            }
        }
        return null;
    }

    static void parseForm(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<String>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
