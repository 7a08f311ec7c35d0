/*
 * Stand-in for the backend's account endpoints (part of BackendServer): SMS codes, registration with
 * its registration card, forgotten password, profile update, logout, the member's service validity
 * and remaining amounts, and the steward's reminders. No SMS leaves the machine: the codes "sent"
 * wait in `codes` for tests and runs to read, as a member reads the text message.
 */
package com.welvivio.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each route is a lambda put into the BackendServer route table, and each reads or changes the
 * member maps in b.members. The SMS route stores a six-digit code under "action:mobile" in the
 * static codes map. The reg and forget routes pass that key to checkCode, which removes the code
 * with remove(key, code), so a code works only once, even when two requests bring it at the same
 * time. Registration adds the member, and grantCard then uses BackendServer.credit to give three
 * service types, valid for 365 days from now. The remind route counts unread records from
 * LetterRoutes and ContractRoutes, and takes any other schema from a per-member "reminders" map
 * that remind() adds to.
 */
public final class AccountRoutes {

    /** The last code sent, by "action:mobile" (action "reg" or "forget"). */
    public static final Map<String, String> codes = new ConcurrentHashMap<String, String>();

    /** What the registration card grants: service type, name, unit, quantity. */
    private static final Object[][] CARD_SERVICES = {
            {"ST0001", "法律咨询", "次", 3},
            {"ST0003", "合同起草", "份", 1},
            {"ST0004", "合同审核", "份", 1},
    };
    private static final int CARD_VALUE = 100;
    private static final String CARD_TYPE = "CP0002";
    private static final long CARD_DAYS = 365;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("POST", "/app/user/sms", r -> {
            String mobile = r.get("reguid", "");
            String action = r.get("actionKbn", "");
            if ("forget".equals(action) && !b.members.containsKey(mobile)) {
                throw new BackendServer.ApiError("MOBILEERR", "该手机号码尚未注册");
            }
            if ("reg".equals(action) && b.members.containsKey(mobile)) {
                throw new BackendServer.ApiError("MOBILE_REGISTERED", "该手机号码已注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            codes.put(action + ":" + mobile, code);
            Map<String, Object> sms = new LinkedHashMap<String, Object>();
            sms.put("uid", mobile);
            return sms;
        });
        b.route("POST", "/app/user/reg", r -> {
            String mobile = r.get("id", "");
            if (b.members.containsKey(mobile)) {
                throw new BackendServer.ApiError("MOBILE_REGISTERED", "该手机号码已注册");
            }
            checkCode(r, "reg:" + mobile);
            return grantCard(b, b.addMember(mobile, r.get("password"), "", ""));
        });
        b.route("POST", "/app/user/forget", r -> {
            Map<String, Object> member = b.members.get(r.get("id", ""));
            if (member == null) {
                throw new BackendServer.ApiError("MOBILEERR", "该手机号码尚未注册");
            }
            checkCode(r, "forget:" + member.get("id"));
            member.put("password", r.get("password"));
            return true;
        });
        b.route("PUT", "/app/user/update", r -> {
            Map<String, Object> member = r.member();
            if (r.get("password") != null) {
                if (!member.get("password").equals(r.get("original"))) {
                    throw new BackendServer.ApiError("PASSWORD_ERR", "原密码错误");
                }
                member.put("password", r.get("password"));
            }
            member.put("name", r.get("name", ""));
            member.put("sex", r.get("sex", ""));
            return BackendServer.user(member);
        });
        b.route("GET", "/user/logout", r -> {
            r.member = null;
            return true;
        });
        b.route("GET", "/service/getValidServiceAmount", r -> {
            for (Map<String, Object> member : b.members.values()) {
                if (member.get("_id").equals(r.get("userId"))) {
                    return BackendServer.remaining(member, r.get("serviceType", ""));
                }
            }
            throw new BackendServer.ApiError("NOT_LOGIN", "请先登录");
        });
        b.route("GET", "/service/getLastservice", r -> {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Map<String, Object>> e : BackendServer.services(r.member()).entrySet()) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("serviceType", e.getKey());
                item.put("validDate", e.getValue().get("validDate"));
                items.add(item);
            }
            items.sort((x, y) -> Long.compare(((Number) y.get("validDate")).longValue(),
                    ((Number) x.get("validDate")).longValue()));
            return BackendServer.page(r, items);
        });
        b.route("POST", "/app/remind/get", r -> {
            Map<String, Object> counts = new LinkedHashMap<String, Object>();
            for (String schema : r.all("schemaArray[]")) {
                counts.put(schema, "letter".equals(schema) ? unread(LetterRoutes.letters(r.member()))
                        : "contract".equals(schema) ? unread(ContractRoutes.contracts(r.member()))
                        : reminders(r.member()).getOrDefault(schema, 0));
            }
            return counts;
        });
    }

    /** How many of the records the member has not read (readFlag "0"). */
    private static long unread(List<Map<String, Object>> records) {
        return records.stream().filter(record -> "0".equals(record.get("readFlag"))).count();
    }

    /** Back office: something of the member's under schema (contractAudit) has news. */
    public static void remind(Map<String, Object> member, String schema) {
        reminders(member).merge(schema, 1, Integer::sum);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> reminders(Map<String, Object> member) {
        return (Map<String, Integer>) member.computeIfAbsent("reminders", k -> new ConcurrentHashMap<String, Integer>());
    }

    /** The code must be the one last sent for this action and mobile; it is used up. */
    private static void checkCode(BackendServer.Request r, String key) {
        String code = codes.get(key);
        if (code == null || !code.equals(r.get("code")) || !codes.remove(key, code)) {
            throw new BackendServer.ApiError("CODE_ERR", "验证码错误");
        }
    }

    /** Credits the new member with the card's services and answers the card. */
    private static Map<String, Object> grantCard(BackendServer b, Map<String, Object> member) {
        long validUntil = System.currentTimeMillis() + CARD_DAYS * 24 * 3600 * 1000;
        List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
        Map<String, Object> options = new LinkedHashMap<String, Object>();
        for (Object[] s : CARD_SERVICES) {
            BackendServer.credit(member, (String) s[0], (Integer) s[3], validUntil);
            types.add(Map.of("serviceType", s[0], "quantity", s[3]));
            options.put((String) s[0], Map.of("name", s[1], "value", s[2]));
        }
        Map<String, Object> card = new LinkedHashMap<String, Object>();
        card.put("cardId", b.newId());
        card.put("couponInfo", CARD_VALUE);
        card.put("couponType", CARD_TYPE);
        card.put("serviceValidate", BackendServer.iso(validUntil));
        card.put("serviceTypesInfo", types);
        card.put("serviceOptions", options);
        return card;
    }
}
