/*
 * Stand-in for the backend's lawyer-letter endpoints (part of BackendServer): a member's letters, newest
 * first, sent through /letter/add (each spends one ST0002), with /app/letter/list, /letter/getDetail (its
 * PUT marks the letter read), /letter/update while submitted or drafting, and /letter/confirm of the
 * draft awaiting the member; and the back office's work, for tests and runs: advance() moves a letter
 * on to its next step, with the document of that step, unread.
 */
package com.welvivio.stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LetterRoutes {

    /** The steps of a letter: submitted, drafting, awaiting the member, delivering, mailed. */
    static final List<String> STEPS = List.of("LS0001", "LS0002", "LS0003", "LS0004", "LS0005");

    private LetterRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/app/letter/list", r -> BackendServer.page(r, letters(r.member())));
        b.route("POST", "/letter/add", r -> {
            BackendServer.spend(r.member(), "ST0002");
            Map<String, Object> letter = new LinkedHashMap<String, Object>();
            letter.put("_id", b.newId());
            letter.put("createAt", BackendServer.iso(System.currentTimeMillis()));
            letter.put("readFlag", "1");
            letter.put("progress", new LinkedHashMap<String, Object>());
            step(letter, "LS0001");
            letters(r.member()).add(0, letter);
            return edit(letter, r);
        });
        b.route("GET", "/letter/getDetail", r -> find(r.member(), r.get("id", "")));
        b.route("PUT", "/letter/getDetail", r -> {
            Map<String, Object> letter = find(r.member(), r.get("id", ""));
            letter.put("readFlag", "1");
            return letter;
        });
        b.route("PUT", "/letter/update", r -> {
            Map<String, Object> letter = find(r.member(), r.get("id", ""));
            if (STEPS.indexOf(letter.get("status")) > 1) {
                throw new BackendServer.ApiError("LETTER_DRAFTED", "律师函已起草，不能修改");
            }
            return edit(letter, r);
        });
        b.route("PUT", "/letter/confirm", r -> {
            Map<String, Object> letter = find(r.member(), r.get("id", ""));
            if (!"LS0003".equals(letter.get("status"))) {
                throw new BackendServer.ApiError("LETTER_NOT_DRAFTED", "律师函不在待确认状态");
            }
            step(letter, "LS0004");
            letter.put("readFlag", "1");
            return letter;
        });
    }

    /** The member's letters, newest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> letters(Map<String, Object> member) {
        return (List<Map<String, Object>>) member.computeIfAbsent("letters",
                k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    /**
     * Back office: the letter goes on to its next step now, unread; a document (the draft, the mailing
     * receipt) named fileName with the given content becomes the letter's document when given.
     */
    public static Map<String, Object> advance(BackendServer b, Map<String, Object> member, String id,
                                              String fileName, byte[] content) {
        Map<String, Object> letter = find(member, id);
        step(letter, STEPS.get(STEPS.indexOf(letter.get("status")) + 1));
        if (fileName != null) {
            letter.put("document", List.of(document(b, fileName, content)));
        }
        letter.put("readFlag", "0");
        return letter;
    }

    /** Keeps the content in the file store: the {fileId, fileName} a record lists. */
    static Map<String, Object> document(BackendServer b, String fileName, byte[] content) {
        String fileId = b.newId();
        FileRoutes.bytes.put(fileId, content);
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("fileId", fileId);
        file.put("fileName", fileName);
        return file;
    }

    @SuppressWarnings("unchecked")
    private static void step(Map<String, Object> letter, String status) {
        String now = BackendServer.iso(System.currentTimeMillis());
        letter.put("status", status);
        letter.put("updateAt", now);
        ((Map<String, Object>) letter.get("progress")).put(status, now);
        if ("LS0005".equals(status)) {
            letter.put("completeAt", now);
        }
    }

    private static Map<String, Object> find(Map<String, Object> member, String id) {
        for (Map<String, Object> letter : letters(member)) {
            if (letter.get("_id").equals(id)) {
                return letter;
            }
        }
        throw new BackendServer.ApiError("NOT_FOUND", "律师函不存在");
    }

    /** Takes the fields of {data: {type, name, corporate, represents, facts, files}}. */
    private static Map<String, Object> edit(Map<String, Object> letter, BackendServer.Request r) {
        Map<?, ?> data = BackendServer.GSON.fromJson(r.get("data", "{}"), Map.class);
        for (String key : List.of("type", "name", "corporate", "represents", "facts", "files")) {
            letter.put(key, data.get(key));
        }
        return letter;
    }
}
