/*
 * The backend stand-in's /cunnar/* routes: the app's own server asking the Cunnar cloud stand-in
 * (StandInServers.cunnar) for a member's token, recorded calls and share links, as the real backend
 * does with the app's secret. The cloud's refusals answer as CUNNAR_REFUSED.
 */
package com.welvivio.stubserver;

import java.util.Map;
import java.util.concurrent.Callable;

public final class CunnarRoutes {

    private CunnarRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/cunnar/getTokenByPhone", r -> {
            r.member();
            return ask(() -> Map.of("access_token", cunnar().tokenFor(r.get("phone"))));
        });
        b.route("GET", "/cunnar/voiceHistory", r -> ask(() -> cunnar().history(r.get("token"),
                Integer.parseInt(r.get("limit", "10")), Integer.parseInt(r.get("pageNum", "1")))));
        b.route("GET", "/cunnar/share", r -> ask(() -> cunnar().shareUrl(r.get("token"), r.get("file_id"))));
        b.route("GET", "/cunnar/getTokenByCode", r -> ask(() -> Map.of("access_token", cunnar().tokenForCode(r.get("code")))));
    }

    private static CunnarServer cunnar() {
        return StandInServers.cunnar;
    }

    private static Object ask(Callable<Object> call) throws Exception {
        try {
            return call.call();
        } catch (PlainServer.Refused e) {
            throw new BackendServer.ApiError("CUNNAR_REFUSED", e.getMessage());
        }
    }
}
