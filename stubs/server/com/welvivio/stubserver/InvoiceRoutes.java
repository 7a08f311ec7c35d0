/*
 * Stand-in for the backend's invoices and postal addresses (part of BackendServer): the invoice types
 * and contents (/category/list?type=InvoiceType|InvoiceContent, this stand-in's data), /invoice/apply
 * (the invoice of an order of the member's is recorded and its id set on the order as "invoice"),
 * /invoice/getOne, and the member's addresses (/address/list, /address/add, /address/update).
 */
package com.welvivio.stubserver;

import com.welvivio.stubserver.BackendServer.ApiError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InvoiceRoutes {

    /** {type, categoryId, name}. */
    static final String[][] CATEGORIES = {{"InvoiceType", "IT0001", "增值税普通发票"}, {"InvoiceType", "IT0002", "增值税专用发票"},
            {"InvoiceContent", "IC0001", "法律服务费"}, {"InvoiceContent", "IC0002", "法律咨询费"}};

    private InvoiceRoutes() {
    }

    /** The member's postal addresses, oldest first. */
    public static List<Map<String, Object>> addresses(Map<String, Object> member) {
        return OrderRoutes.list(member, "addresses");
    }

    /** Adds an address, {postName, mobile, area: {province, city, town, streets, postcode}} as JSON. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> addAddress(BackendServer b, Map<String, Object> member, String data) {
        Map<String, Object> address = BackendServer.map("_id", b.newId());
        address.putAll(BackendServer.GSON.fromJson(data, Map.class));
        addresses(member).add(address);
        return address;
    }

    private static String category(String type, Object id) {
        for (String[] c : CATEGORIES) {
            if (c[0].equals(type) && c[1].equals(id)) {
                return c[2];
            }
        }
        return null;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String id, String missing) {
        for (Map<String, Object> item : list) {
            if (item.get("_id").equals(id)) {
                return item;
            }
        }
        throw new ApiError("NOT_FOUND", missing);
    }

    @SuppressWarnings("unchecked")
    public static void register(BackendServer b) {
        BackendServer.Handler others = b.handler("GET", "/category/list");
        b.route("GET", "/category/list", r -> {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (String[] c : CATEGORIES) {
                if (c[0].equals(r.get("type"))) {
                    items.add(BackendServer.map("categoryId", c[1], "name", c[2]));
                }
            }
            return items.isEmpty() && others != null ? others.handle(r) : BackendServer.page(r, items);
        });
        b.route("POST", "/invoice/apply", r -> {
            Map<String, Object> order = OrderRoutes.order(r, r.get("orderId"));
            Map<String, Object> invoice = BackendServer.GSON.fromJson(r.get("data"), LinkedHashMap.class);
            String type = category("InvoiceType", invoice.get("invoiceType"));
            String content = category("InvoiceContent", invoice.get("invoiceContent"));
            Map<?, ?> address = (Map<?, ?>) invoice.get("address");
            if (type == null || content == null || "".equals(invoice.getOrDefault("invoiceName", ""))
                    || address == null || address.get("recipient") == null) {
                throw new ApiError("INVOICE_INCOMPLETE", "请填写完整的发票信息");
            }
            invoice.put("_id", b.newId());
            invoice.put("orderId", order.get("_id"));
            invoice.put("amount", Integer.parseInt(OrderRoutes.price(r.member(), order)));
            invoice.put("options", BackendServer.map("category", BackendServer.map((String) invoice.get("invoiceType"),
                    BackendServer.map("name", type), (String) invoice.get("invoiceContent"), BackendServer.map("name", content))));
            OrderRoutes.<Map<String, Object>>list(r.member(), "invoices").add(invoice);
            order.put("invoice", invoice.get("_id"));
            return invoice;
        });
        b.route("GET", "/invoice/getOne", r -> find(OrderRoutes.list(r.member(), "invoices"), r.get("id"), "发票不存在"));
        b.route("GET", "/address/list", r -> BackendServer.page(r, addresses(r.member())));
        b.route("POST", "/address/add", r -> addAddress(b, r.member(), r.get("data")));
        b.route("PUT", "/address/update", r -> {
            Map<String, Object> address = find(addresses(r.member()), r.get("id"), "地址不存在");
            address.putAll(BackendServer.GSON.fromJson(r.get("data"), Map.class));
            return address;
        });
    }
}
