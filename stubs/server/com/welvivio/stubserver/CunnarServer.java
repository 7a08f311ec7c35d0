/*
 * Stand-in for the Cunnar open cloud (AppConfig.URL_CUNNAR: CunnarUtils, VoiceFileAcvitity,
 * OAuthActivity): accounts of the app's users by phone (requests signed with MD5 over the app key,
 * the field and the app secret), access tokens, file records, recorded callback calls (each keeps a
 * short WAV recording as long as the call), file download, share links and the OAuth authorize page.
 * State in memory; refusals answer HTTP 400 {"error_code", "error_msg"}.
 */
package com.welvivio.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CunnarServer extends PlainServer<CunnarServer> {

    /** The app registered with the cloud: the key and secret CunnarUtils signs with. */
    static final String APP_KEY = "YOUR_APP_KEY";
    static final String SECRET = "YOUR_APP_SECRET";
    /** Length of a recorded call, and so of its recording. */
    static final int CALL_SECONDS = 3;
    private static final String API = "/opencloud/api";

    /** A recorded call as the history lists it. */
    public static class Call {
        public String caller;
        public String called;
        public long start_time;
        public long end_time;
        public String file_id;
    }

    /** user_id by phone. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> shares = new ConcurrentHashMap<String, String>();
    /** Calls by user_id, newest first. */
    public final Map<String, List<Call>> history = new ConcurrentHashMap<String, List<Call>>();
    /** Files by id: owner (user_id), name, length, hash. */
    public final Map<String, Map<String, String>> files = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, byte[]> recordings = new ConcurrentHashMap<String, byte[]>();

    @Override
    protected Object answer(HttpExchange exchange, String path, Map<String, String> p) throws Exception {
        switch (exchange.getRequestMethod() + " " + path) {
        case "POST " + API + "/account/create.json":
            checkSign(p, "phone");
            if (users.containsKey(p.get("phone"))) {
                throw refused("ACCOUNT_EXISTS", "账号已存在");
            }
            return Map.of("user_id", userId(p.get("phone")));
        case "GET " + API + "/account/get_key.json":
            checkSign(p, "phone");
            return Map.of("user_id", known(users.get(p.get("phone"))));
        case "GET " + API + "/account/access_token.json":
            checkSign(p, "user_id");
            return Map.of("access_token", token(known(users.containsValue(p.get("user_id")) ? p.get("user_id") : null)),
                    "expires_in", 7200);
        case "POST " + API + "/account/file/create.json":
            Map<String, String> file = new LinkedHashMap<String, String>(p);
            file.put("owner", owner(p.get("access_token")));
            files.put(p.get("id"), file);
            return Map.of("id", p.get("id"));
        case "POST " + API + "/account/voice/call.json":
            return call(owner(p.get("access_token")), p.get("caller"), p.get("called"));
        case "GET " + API + "/account/file/download.json":
            return recording(p.get("access_token"), p.get("file_id"));
        case "GET " + API + "/oauth2/authorize":
            String page = "<html><body><form method='post'>手机号码 <input name='phone'>"
                    + "<input type='hidden' name='redirect_uri' value='" + p.get("redirect_uri") + "'>"
                    + "<button>授权</button></form></body></html>";
            BackendServer.send(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            return null;
        case "POST " + API + "/oauth2/authorize":
            String code = UUID.randomUUID().toString();
            codes.put(code, userId(p.get("phone")));
            exchange.getResponseHeaders().add("Location",
                    p.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return null;
        default:
            if (path.startsWith("/s/") && shares.containsKey(path.substring(3))) {
                return recordings.get(shares.get(path.substring(3)));
            }
            throw new Refused(404, Map.of("error_code", "NOT_FOUND", "error_msg", path));
        }
    }

    @Override
    protected String type(String path) {
        return "audio/wav";
    }

    // ---------- what the backend asks of the cloud (its own server-side calls) ----------

    /** The access token of the phone's account, which is opened when the phone has none. */
    public String tokenFor(String phone) {
        return token(userId(phone));
    }

    /** The token's calls, newest first: page pageNum (from 1) of limit. */
    public List<Call> history(String token, int limit, int pageNum) {
        List<Call> all = history.getOrDefault(owner(token), new ArrayList<Call>());
        int from = Math.min(all.size(), Math.max(0, (pageNum - 1) * limit));
        return new ArrayList<Call>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    /** A public link to one of the token's recordings. */
    public String shareUrl(String token, String fileId) {
        recording(token, fileId);
        String code = UUID.randomUUID().toString().replace("-", "");
        shares.put(code, fileId);
        return root + "/s/" + code;
    }

    /** Records a callback call from the phone's account, as voice/call.json does (for tests and runs). */
    public Call recordCall(String phone, String called) {
        return call(userId(phone), phone, called);
    }

    /** The token of the account that authorized the code, which is used up. */
    public String tokenForCode(String code) {
        return token(known(code == null ? null : codes.remove(code)));
    }

    // ---------- inside ----------

    private synchronized String userId(String phone) {
        if (phone == null || phone.isEmpty()) {
            throw refused("INVALID_PHONE", "手机号码不能为空");
        }
        return users.computeIfAbsent(phone, k -> UUID.randomUUID().toString().replace("-", ""));
    }

    private String token(String userId) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(userId)) {
                return e.getKey();
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    private String owner(String token) {
        String userId = token == null ? null : tokens.get(token);
        if (userId == null) {
            throw refused("INVALID_TOKEN", "access_token 无效");
        }
        return userId;
    }

    private Call call(String userId, String caller, String called) {
        if (called == null || called.isEmpty()) {
            throw refused("INVALID_CALLED", "被叫号码不能为空");
        }
        Call call = new Call();
        call.caller = caller;
        call.called = called;
        call.start_time = System.currentTimeMillis();
        call.end_time = call.start_time + CALL_SECONDS * 1000L;
        call.file_id = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> file = new LinkedHashMap<String, String>();
        file.put("owner", userId);
        file.put("name", called + ".wav");
        files.put(call.file_id, file);
        recordings.put(call.file_id, silence(CALL_SECONDS));
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<Call>()).add(0, call);
        return call;
    }

    private byte[] recording(String token, String fileId) {
        Map<String, String> file = fileId == null ? null : files.get(fileId);
        if (file == null || !file.get("owner").equals(owner(token)) || !recordings.containsKey(fileId)) {
            throw new Refused(404, Map.of("error_code", "FILE_NOT_FOUND", "error_msg", "文件不存在"));
        }
        return recordings.get(fileId);
    }

    /** A WAV file of the given seconds of silence: 8 kHz, 8-bit, mono. */
    private static byte[] silence(int seconds) {
        int rate = 8000;
        int length = rate * seconds;
        byte[] wav = new byte[44 + length];
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(length);
        Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    private static String known(String userId) {
        if (userId == null) {
            throw refused("USER_NOT_FOUND", "用户不存在");
        }
        return userId;
    }

    private static void checkSign(Map<String, String> p, String field) throws Exception {
        String text = "app_key=" + p.get("app_key") + "&" + field + "=" + p.get(field) + SECRET;
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte d : digest) {
            sign.append(String.format("%02X", d));
        }
        if (!APP_KEY.equals(p.get("app_key")) || !sign.toString().equalsIgnoreCase(p.get("sign"))) {
            throw refused("INVALID_SIGN", "签名错误");
        }
    }

    private static Refused refused(String code, String message) {
        return new Refused(400, Map.of("error_code", code, "error_msg", message));
    }
}
