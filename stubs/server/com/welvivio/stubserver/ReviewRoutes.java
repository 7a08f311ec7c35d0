/*
 * Stand-in for the backend's contract-review endpoints (part of BackendServer): a member's review
 * requests, newest first, submitted through /contractAudit/add (each spends one ST0004) and listed by
 * /app/contractAudit/list; and the back office's work, for tests and runs: finish() ends a review with
 * the reviewed file and reminds the member.
 */
package com.welvivio.stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReviewRoutes {

    private ReviewRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/app/contractAudit/list", r -> BackendServer.page(r, audits(r.member())));
        b.route("POST", "/contractAudit/add", r -> {
            BackendServer.spend(r.member(), "ST0004");
            Map<?, ?> data = BackendServer.GSON.fromJson(r.get("data", "{}"), Map.class);
            Map<String, Object> audit = new LinkedHashMap<String, Object>();
            audit.put("_id", b.newId());
            audit.put("createAt", BackendServer.iso(System.currentTimeMillis()));
            audit.put("description", data.get("description"));
            audit.put("files", data.get("files"));
            audits(r.member()).add(0, audit);
            return audit;
        });
    }

    /** The member's review requests, newest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> audits(Map<String, Object> member) {
        return (List<Map<String, Object>>) member.computeIfAbsent("contractAudits",
                k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    /** Back office: a lawyer finishes the review now, with the reviewed file named fileName. */
    public static void finish(BackendServer b, Map<String, Object> member, String id, String fileName, byte[] content) {
        for (Map<String, Object> audit : audits(member)) {
            if (audit.get("_id").equals(id)) {
                audit.put("completeAt", BackendServer.iso(System.currentTimeMillis()));
                audit.put("document", List.of(LetterRoutes.document(b, fileName, content)));
                AccountRoutes.remind(member, "contractAudit");
                return;
            }
        }
        throw new BackendServer.ApiError("NOT_FOUND", "合同审核不存在");
    }
}
