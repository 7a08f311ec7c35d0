/*
 * Stand-in for the backend's file store (part of BackendServer): /file/upload.json keeps the bytes of a
 * multipart part "file" in memory under a new id and answers [{_id, name, contentType}];
 * /file/download.json?fileId= answers those bytes to anyone, with or without a session.
 */
package com.welvivio.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileRoutes {

    /** The bytes of the stored files by id. */
    public static final Map<String, byte[]> bytes = new ConcurrentHashMap<String, byte[]>();

    private FileRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("POST", "/file/upload.json", r -> {
            // multipart: the body's first line is the delimiter that opens each part
            String body = new String(r.body, StandardCharsets.ISO_8859_1);
            String delimiter = "\r\n" + body.substring(0, Math.max(0, body.indexOf("\r\n")));
            for (int start = delimiter.length(), next; (next = body.indexOf(delimiter, start)) > 0;
                 start = next + delimiter.length() + 2) {
                int content = body.indexOf("\r\n\r\n", start) + 4;
                String head = body.substring(start, Math.max(start, content - 4));
                if (content < 4 || content > next || !head.contains("name=\"file\"")) {
                    continue;
                }
                Map<String, Object> file = new LinkedHashMap<String, Object>();
                file.put("_id", b.newId());
                file.put("name", new String(field(head, "filename=\"", "\"").getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));
                file.put("contentType", field(head, "Content-Type: ", "\r\n"));
                bytes.put((String) file.get("_id"), Arrays.copyOfRange(r.body, content, next));
                return List.of(file);
            }
            throw new BackendServer.ApiError("NO_FILE", "没有上传文件");
        });
        b.route("GET", "/file/download.json", r -> {
            byte[] data = bytes.get(r.get("fileId", ""));
            if (data == null) {
                throw new BackendServer.ApiError("NOT_FOUND", "文件不存在");
            }
            return data;
        });
    }

    /** The text after start up to end (or the end of the text); "" when start is absent. */
    private static String field(String head, String start, String end) {
        int from = head.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = head.indexOf(end, from);
        return head.substring(from, to < 0 ? head.length() : to);
    }
}
