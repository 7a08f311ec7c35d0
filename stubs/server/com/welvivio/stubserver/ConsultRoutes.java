/*
 * Stand-in for the backend's consultation endpoints (part of BackendServer): a member's consultations,
 * newest first, file ones asked through /consultFile/add (each spends one ST0001) and hotline ones,
 * with /consultFile/list, getDetail and update; and the back office's work on them, for tests and
 * runs: answer() answers a consultation, recordCall() records a hotline consultation.
 */
package com.welvivio.stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConsultRoutes {

    private ConsultRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/consultFile/list", r -> BackendServer.page(r, consults(r.member())));
        b.route("POST", "/consultFile/add", r -> {
            BackendServer.spend(r.member(), "ST0001");
            Map<String, Object> consult = new LinkedHashMap<String, Object>();
            consult.put("_id", b.newId());
            consult.put("type", "file");
            consult.put("createAt", BackendServer.iso(System.currentTimeMillis()));
            consults(r.member()).add(0, consult);
            return edit(consult, r);
        });
        b.route("GET", "/consultFile/getDetail", r -> find(r.member(), r.get("id", "")));
        b.route("PUT", "/consultFile/update", r -> edit(find(r.member(), r.get("id", "")), r));
    }

    /** The member's consultations, newest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> consults(Map<String, Object> member) {
        return (List<Map<String, Object>>) member.computeIfAbsent("consults",
                k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    /** Back office: a lawyer answers the member's consultation; its reply time is now. */
    public static void answer(Map<String, Object> member, String id, String answer) {
        Map<String, Object> consult = find(member, id);
        consult.put("answer", answer);
        consult.put("endTime", BackendServer.iso(System.currentTimeMillis()));
    }

    /** Back office: records a hotline consultation the member made at start, not yet answered. */
    public static Map<String, Object> recordCall(BackendServer b, Map<String, Object> member, String question,
                                                 long start, int minutes) {
        Map<String, Object> consult = new LinkedHashMap<String, Object>();
        consult.put("_id", b.newId());
        consult.put("type", "call");
        consult.put("question", question);
        consult.put("createAt", BackendServer.iso(start));
        consult.put("startTime", BackendServer.iso(start));
        consult.put("duration", String.valueOf(minutes));
        consults(member).add(0, consult);
        return consult;
    }

    private static Map<String, Object> find(Map<String, Object> member, String id) {
        for (Map<String, Object> consult : consults(member)) {
            if (consult.get("_id").equals(id)) {
                return consult;
            }
        }
        throw new BackendServer.ApiError("NOT_FOUND", "咨询不存在");
    }

    /** Takes the question and files of {data: {question, files}}. */
    private static Map<String, Object> edit(Map<String, Object> consult, BackendServer.Request r) {
        Map<?, ?> data = BackendServer.GSON.fromJson(r.get("data", "{}"), Map.class);
        consult.put("question", data.get("question"));
        consult.put("files", data.get("files"));
        return consult;
    }
}
