/*
 * Stand-in for the backend's service amounts (part of BackendServer): /service/getServiceUseInfo
 * (the session member's used, remaining and validity of a service), from the credits BackendServer keeps.
 */
package com.welvivio.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceRoutes {

    private ServiceRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/service/getServiceUseInfo", r -> {
            String type = r.get("serviceType", "");
            Map<String, Object> service = BackendServer.services(r.member()).get(type);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            if (service != null) {
                info.put("validDate", BackendServer.iso(((Number) service.get("validDate")).longValue()));
            }
            info.put("usedAmounttotal", service == null ? 0 : service.get("used"));
            info.put("usingAmounttotal", 0);
            info.put("remainAmounttotal", BackendServer.remaining(r.member(), type));
            info.put("serviceTypeUnit", "次");
            return info;
        });
    }
}
