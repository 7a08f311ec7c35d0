/*
 * Stand-in for the backend's products, orders, payments, coupon cards, service quotas and files,
 * added to BackendServer by register(). The product catalogue and the card numbers that can be
 * activated are this stand-in's data. The payment calls only record how the member means to pay:
 * an order becomes paid, and its services credited, only by the back-office call markPaid.
 */
package com.welvivio.stubserver;

import static com.welvivio.stubserver.BackendServer.map;

import com.welvivio.stubserver.BackendServer.ApiError;
import com.welvivio.stubserver.BackendServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OrderRoutes {

    static final long YEAR = 365L * 24 * 3600 * 1000;
    static final Map<String, String> SERVICE_NAMES = new LinkedHashMap<String, String>();
    /** The catalogue: product id → product as the app reads $product. */
    static final Map<String, Map<String, Object>> PRODUCTS = new LinkedHashMap<String, Map<String, Object>>();
    /** Card numbers that can be activated, once each: number → {couponType, couponInfo}. */
    static final Map<String, Object[]> CARDS = new LinkedHashMap<String, Object[]>();

    static {
        SERVICE_NAMES.put("ST0001", "法律咨询");
        SERVICE_NAMES.put("ST0003", "合同起草");
        SERVICE_NAMES.put("ST0004", "合同审核");
        SERVICE_NAMES.put("ST0002", "签发律师函");
        SERVICE_NAMES.put("ST0005", "法律培训");
        product("PD0000", "ST0000", "法律管家年度套餐", "PC0002", 1980, 80,
                "一年内不限次法律咨询，另含合同起草、合同审核、律师函和法律培训",
                "ST0001", 9999999, "ST0003", 5, "ST0004", 5, "ST0002", 3, "ST0005", 2);
        product("PD0001", "ST0001", "法律咨询（30分钟）", "PC0001", 100, 100, "律师电话或文件咨询30分钟", "ST0001", 30);
        product("PD0002", "ST0002", "律师函（1份）", "PC0001", 300, 100, "律师起草并签发律师函一份", "ST0002", 1);
        product("PD0003", "ST0003", "合同起草（1份）", "PC0001", 200, 100, "按模板起草合同一份", "ST0003", 1);
        product("PD0004", "ST0004", "合同审核（1份）", "PC0001", 200, 100, "律师审核合同一份", "ST0004", 1);
        product("PD0005", "ST0005", "法律培训（1次）", "PC0001", 500, 100, "企业法律培训一次", "ST0005", 1);
        CARDS.put("LK20260001", new Object[] {"CP0001", 20});
        CARDS.put("LK20260002", new Object[] {"CP0002", 300});
        CARDS.put("LK20260003", new Object[] {"CP0001", 10});
        CARDS.put("LK20260004", new Object[] {"CP0002", 100});
    }

    private OrderRoutes() {
    }

    private static void product(String id, String serviceType, String name, String classify, int price, int discount,
                                String description, Object... services) {
        List<Map<String, Object>> info = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < services.length; i += 2) {
            info.add(map("serviceType", services[i], "serviceTypeName", SERVICE_NAMES.get(services[i]),
                    "quantity", services[i + 1]));
        }
        String nameId = "PN" + id.substring(2);
        PRODUCTS.put(id, map("_id", id, "serviceType", serviceType, "name", name, "nameId", nameId, "classify", classify,
                "price", price, "discount", discount, "description", description, "serviceTypesInfo", info,
                "options", map("category", map(nameId, map("name", name))), "createAt", "2026-01-01T00:00:00.000Z"));
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> list(Map<String, Object> member, String key) {
        return (List<T>) member.computeIfAbsent(key, k -> new CopyOnWriteArrayList<T>());
    }

    /** The member's orders, oldest first. */
    public static List<Map<String, Object>> orders(Map<String, Object> member) {
        return list(member, "orders");
    }

    /** The member's activated cards, oldest first. */
    public static List<Map<String, Object>> cards(Map<String, Object> member) {
        return list(member, "cards");
    }

    /** Places an unpaid order for count of a product, as /order/add does. */
    public static Map<String, Object> addOrder(BackendServer b, Map<String, Object> member, String productId, int count) {
        Map<String, Object> product = PRODUCTS.get(productId);
        if (product == null || count < 1) {
            throw new ApiError("PRODUCT_NOT_FOUND", "没有这项服务");
        }
        String id = b.newId();
        Map<String, Object> order = map("_id", id,
                "num", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", Long.parseLong(id, 16)),
                "productId", productId, "count", String.valueOf(count),
                "amount", String.valueOf((Integer) product.get("price") * count), "status", "OS0001",
                "createAt", BackendServer.iso(System.currentTimeMillis()));
        orders(member).add(order);
        return order;
    }

    /** Back office: the payment of an unpaid order has arrived; its services are credited for a year. */
    public static synchronized void markPaid(BackendServer b, String orderId) {
        for (Map<String, Object> member : b.members.values()) {
            for (Map<String, Object> order : orders(member)) {
                if (order.get("_id").equals(orderId)) {
                    if (!"OS0001".equals(order.get("status"))) {
                        throw new IllegalStateException("order " + orderId + " is " + order.get("status"));
                    }
                    long until = System.currentTimeMillis() + YEAR;
                    order.put("amount", price(member, order));
                    order.put("status", "OS0005");
                    order.putIfAbsent("payType", "3");
                    order.put("productValidDate", BackendServer.iso(until));
                    Map<String, Object> card = card(member, (String) order.get("productCardId"));
                    if (card != null) {
                        card.put("valid", 0);
                    }
                    int count = Integer.parseInt((String) order.get("count"));
                    for (Object o : (List<?>) PRODUCTS.get(order.get("productId")).get("serviceTypesInfo")) {
                        Map<?, ?> service = (Map<?, ?>) o;
                        BackendServer.credit(member, (String) service.get("serviceType"),
                                (Integer) service.get("quantity") * count, until);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no order " + orderId);
    }

    /** The order as the app reads it, with its $product where it has one. */
    static Map<String, Object> view(Map<String, Object> order) {
        Map<String, Object> view = new LinkedHashMap<String, Object>(order);
        if (order.containsKey("productId")) {
            view.put("$product", PRODUCTS.get(order.get("productId")));
        }
        return view;
    }

    static Map<String, Object> order(Request r, String id) {
        for (Map<String, Object> order : orders(r.member())) {
            if (order.get("_id").equals(id)) {
                return order;
            }
        }
        throw new ApiError("NOT_FOUND", "订单不存在");
    }

    static Map<String, Object> unpaid(Request r, String id) {
        Map<String, Object> order = order(r, id);
        if (!"OS0001".equals(order.get("status")) || order.containsKey("payProof")) {
            throw new ApiError("ORDER_CLOSED", "订单已不能修改");
        }
        return order;
    }

    static Map<String, Object> card(Map<String, Object> member, String id) {
        for (Map<String, Object> card : cards(member)) {
            if (card.get("_id").equals(id)) {
                return card;
            }
        }
        return null;
    }

    /** The amount to pay, after the order's coupon: CP0001 takes a percent off, any other type an amount. */
    static String price(Map<String, Object> member, Map<String, Object> order) {
        int amount = Integer.parseInt((String) order.get("amount"));
        Map<String, Object> card = card(member, (String) order.get("productCardId"));
        if (card != null) {
            int info = (Integer) card.get("couponInfo");
            amount = "CP0001".equals(card.get("couponType")) ? amount * (100 - info) / 100 : Math.max(0, amount - info);
        }
        return String.valueOf(amount);
    }

    /** Sets (or, with "", removes) the order's coupon: one of the member's unused cards. */
    static void useCard(Map<String, Object> member, Map<String, Object> order, String cardId) {
        if (cardId == null || cardId.isEmpty()) {
            order.remove("productCardId");
            return;
        }
        Map<String, Object> card = card(member, cardId);
        if (card == null || !Integer.valueOf(1).equals(card.get("valid"))) {
            throw new ApiError("CARD_INVALID", "优惠券不可用");
        }
        order.put("productCardId", cardId);
    }

    /** The unpaid order the member is about to pay by payType, with the coupon chosen. */
    static Map<String, Object> toPay(Request r, String payType) {
        Map<String, Object> order = unpaid(r, r.get("orderId"));
        useCard(r.member(), order, r.get("cardId"));
        order.put("payType", payType);
        return order;
    }

    public static void register(BackendServer b) {
        b.route("GET", "/product/list", r -> {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> product : PRODUCTS.values()) {
                if (product.get("serviceType").equals(r.get("serviceType"))) {
                    items.add(product);
                }
            }
            return BackendServer.page(r, items);
        });
        b.route("POST", "/order/add", r ->
                view(addOrder(b, r.member(), r.get("productId", ""), Integer.parseInt(r.get("count", "1")))));
        b.route("GET", "/order/getDetail", r -> view(order(r, r.get("id"))));
        b.route("GET", "/order/list", r -> {
            String status = r.get("status", "");
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> order : orders(r.member())) {
                Object s = order.get("status");
                if ("uncompleted".equals(status) ? "OS0001".equals(s)
                        : "completed".equals(status) ? "OS0004".equals(s) || "OS0005".equals(s) : status.equals(s)) {
                    items.add(0, view(order));
                }
            }
            return BackendServer.page(r, items);
        });
        b.route("PUT", "/order/update", r -> {
            Map<?, ?> filter = BackendServer.GSON.fromJson(r.get("filter"), Map.class);
            Map<?, ?> data = BackendServer.GSON.fromJson(r.get("data"), Map.class);
            Map<String, Object> order = unpaid(r, (String) filter.get("id"));
            if (data.containsKey("status") && !"OS0004".equals(data.get("status"))) {
                throw new ApiError("FORBIDDEN", "订单状态不能这样修改");
            }
            if (data.containsKey("productCardId")) {
                useCard(r.member(), order, (String) data.get("productCardId"));
            }
            for (String key : new String[] {"status", "payType", "payProof"}) {
                if (data.get(key) != null) {
                    order.put(key, String.valueOf(data.get(key)));
                }
            }
            return view(order);
        });
        b.route("GET", "/order/getOrderTn", r -> map("tn",
                String.format("%021d", Long.parseLong((String) toPay(r, "2").get("_id"), 16))));
        b.route("GET", "/order/getSafeCloudByAPP", r -> {
            Map<String, Object> order = toPay(r, "1");
            Map<String, Object> product = PRODUCTS.get(order.get("productId"));
            return map("orderInfo", map("_id", order.get("_id"), "amount", price(r.member(), order)),
                    "orderOption", map("product", map("name", product.get("name"), "description", product.get("description"))));
        });
        b.route("GET", "/activateCard/getList", r -> {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(cards(r.member()));
            java.util.Collections.reverse(items);
            return BackendServer.page(r, items);
        });
        b.route("POST", "/activateCard/activate", r -> {
            String number = r.get("cardId", "").trim();
            Object[] kind = CARDS.get(number);
            if (kind == null) {
                throw new ApiError("CARD_NOT_FOUND", "卡号无效，请核对");
            }
            synchronized (CARDS) {
                for (Map<String, Object> member : b.members.values()) {
                    for (Map<String, Object> card : cards(member)) {
                        if (card.get("cardId").equals(number)) {
                            throw new ApiError("CARD_USED", "该卡已被激活");
                        }
                    }
                }
                long now = System.currentTimeMillis();
                Map<String, Object> card = map("_id", b.newId(), "cardId", number, "couponType", kind[0],
                        "couponInfo", kind[1], "createAt", BackendServer.iso(now),
                        "activationEndDate", BackendServer.iso(now + YEAR), "valid", 1);
                cards(r.member()).add(card);
                return card;
            }
        });
        b.route("GET", "/service/getLastFalvManager", r -> {
            String last = null;
            for (Map<String, Object> order : orders(r.member())) {
                if ("OS0005".equals(order.get("status")) && "PC0002".equals(PRODUCTS.get(order.get("productId")).get("classify"))
                        && (last == null || last.compareTo((String) order.get("productValidDate")) < 0)) {
                    last = (String) order.get("productValidDate");
                }
            }
            if (last == null) {
                throw new ApiError("NO_SERVICE", "您还没有购买法律管家");
            }
            return last;
        });
        b.route("GET", "/service/sumList", r -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String type : SERVICE_NAMES.keySet()) {
                list.add(map("serviceType", type, "remainAmounttotal", BackendServer.remaining(r.member(), type)));
            }
            return list;
        });
        b.route("GET", "/service/getServiceUseInfo", r -> {
            String type = r.get("serviceType", "");
            Map<String, Object> service = BackendServer.services(r.member()).get(type);
            Map<String, Object> info = map("remainAmounttotal", BackendServer.remaining(r.member(), type),
                    "usedAmounttotal", service == null ? 0 : service.get("used"), "usingAmounttotal", 0,
                    "serviceTypeUnit", "ST0001".equals(type) ? "次" : "份");
            if (service != null) {
                info.put("validDate", BackendServer.iso(((Number) service.get("validDate")).longValue()));
            }
            return info;
        });
    }
}
