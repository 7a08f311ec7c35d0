/*
 * Stand-in for the backend's contract drafting (合同起草, service ST0003): the document category tree
 * (知识库文书分类), the templates with their questions, the members' drafts, the PDF preview and the
 * generated contract with its attachments and risk notice (made with Apache PDFBox), the service
 * counts, and the downloads of the files it made. The tree and the templates are this stand-in's data.
 */
package com.welvivio.stubserver;

import static com.welvivio.stubserver.BackendServer.map;

import com.welvivio.stubserver.BackendServer.ApiError;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The static block builds the category tree, and a category's level is its parent's level plus
 * one. A parent must therefore be added before its children, or the child is looked up with no
 * parent and gets level "1". A template matches by type, and by target unless its target is null,
 * which matches any. register must run first, because it sets the static server that add and store
 * use for new ids. A draft goes through add, which spends one ST0003, then update, which saves the
 * answers. Next, preview or generate fill each {n} in the template body with its answer, or "____"
 * when there is none, and store the PDF in FileRoutes.bytes under a fresh id. generate also stores
 * a summary PDF and, if there is one, a notice PDF, then sets status "2" and readFlag "0". Each
 * PDF uses the first Chinese font that fc-list reports and PDFBox can load, otherwise Helvetica.
 * showable then drops every character the font cannot encode, so with Helvetica the Chinese text
 * disappears.
 */
public final class ContractRoutes {

    static final String SERVICE = "ST0003";
    /** {categoryId, name, parentId, role, level}; ids ending in 999 have no template. */
    static final List<Map<String, Object>> CATEGORIES = new ArrayList<Map<String, Object>>();
    /** {_id, type, target (null: any), name, questions, body ({n}: the answer to question n), notice}. */
    static final List<Map<String, Object>> TEMPLATES = new ArrayList<Map<String, Object>>();
    private static BackendServer server;

    static {
        category("NW101GR", "个人", null, false);
        category("NW102QY", "企业", null, false);
        category("NW201GR01", "房屋租赁合同", "NW101GR", false);
        category("NW201GR02", "离婚协议", "NW101GR", false);
        category("NW201QY01", "劳动合同", "NW102QY", false);
        category("NW201QY02", "股权转让协议", "NW102QY", false);
        category("NW301GR01", "住宅租赁", "NW201GR01", false);
        category("NW301GR02", "商铺租赁", "NW201GR01", false);
        category("NW401GR01", "出租方", "NW301GR01", true);
        category("NW401GR02", "承租方", "NW301GR01", true);
        category("NW401QY01", "用人单位", "NW201QY01", true);
        category("NW401QY02", "劳动者", "NW201QY01", true);
        template("NW201GR01", "NW301GR01", "房屋租赁合同",
                Arrays.asList(q(1, "text", "出租方（甲方）姓名", null), q(2, "text", "承租方（乙方）姓名", null),
                        q(3, "date", "起租日期", null), q(4, "combo", "租金支付方式", null, "按月支付", "月付", "按季支付", "季付"),
                        q(5, "multi", "随房屋交付的设施", null, "家具", null, "家电", null), q(6, "text", "月租金（元）",
                                "每月应付的租金，只填数字，单位为元。")),
                Arrays.asList("房屋租赁合同", "出租方（甲方）：{1}", "承租方（乙方）：{2}", "租期自{3}起，为期一年。",
                        "租金：每月{6}元，{4}。", "随房屋交付：{5}。", "甲乙双方签字后生效。"),
                Arrays.asList("风险提示", "请核对出租方是否为房屋所有权人。", "押金与租金请通过银行转账支付并保留凭证。"));
        template("NW201QY01", null, "劳动合同",
                Arrays.asList(q(1, "text", "用人单位名称", null), q(2, "text", "劳动者姓名", null), q(3, "date", "合同起始日期", null)),
                Arrays.asList("劳动合同", "用人单位（甲方）：{1}", "劳动者（乙方）：{2}", "本合同自{3}起生效。"), null);
    }

    private ContractRoutes() {
    }

    public static void register(BackendServer b) {
        server = b;
        b.route("GET", "/category/list", r -> map("items", "知识库文书分类".equals(r.get("type")) ? CATEGORIES : List.of()));
        b.route("GET", "/category/searchContactByTypeName", r -> search(r.get("name", "")));
        b.route("POST", "/contract/findLegalDoc", r -> {
            Map<String, Object> data = json(r.get("data"));
            Map<String, Object> t = template((String) data.get("type"), (String) data.get("target"));
            return map("_id", t.get("_id"), "name", t.get("name"));
        });
        b.route("POST", "/contract/add", r -> add(r.member(), json(r.get("data"))));
        b.route("GET", "/app/contract/list", r -> BackendServer.page(r, contracts(r.member())));
        b.route("GET", "/contract/get", r -> {
            Map<String, Object> c = contract(r.member(), r.get("id"));
            c.put("readFlag", "1");
            return c;
        });
        b.route("GET", "/legaldoc/get", r -> {
            Map<String, Object> t = template(r.get("type"), r.get("target"));
            return map("items", List.of(map("_id", t.get("_id"), "name", t.get("name"), "questions", t.get("questions"))));
        });
        b.route("PUT", "/contract/update", r -> update(r.member(), (String) json(r.get("filter")).get("id"),
                json(r.get("data")).get("answer")));
        b.route("GET", "/contract/preview", r -> {
            Map<String, Object> c = contract(r.member(), r.get("id"));
            String name = template(c).get("name") + ".pdf";
            return map("files", List.of(map("_id", render(c), "name", name, "contentType", "application/pdf")));
        });
        b.route("POST", "/contract/generate", r -> generate(r.member(), r.get("id")));
    }

    /** A new draft as the app posts it ({uid, type1, type2, type, name, target, role, status, comment}): spends one ST0003. */
    public static Map<String, Object> add(Map<String, Object> member, Map<String, Object> data) {
        BackendServer.spend(member, SERVICE);
        Map<String, Object> c = new LinkedHashMap<String, Object>(data);
        String now = BackendServer.iso(System.currentTimeMillis());
        c.put("_id", server.newId());
        c.put("readFlag", "0");
        c.put("createAt", now);
        c.put("updateAt", now);
        c.put("answer", new ArrayList<Object>());
        c.put("attaches", new ArrayList<Object>());
        contracts(member).add(0, c);
        return c;
    }

    /** Saves the answers ([{number, type, value}]). */
    public static Map<String, Object> update(Map<String, Object> member, String id, Object answer) {
        Map<String, Object> c = contract(member, id);
        c.put("answer", answer);
        c.put("updateAt", BackendServer.iso(System.currentTimeMillis()));
        return c;
    }

    /** Finishes the draft: its contract, the summary of the answers and the template's risk notice. */
    public static Map<String, Object> generate(Map<String, Object> member, String id) throws Exception {
        Map<String, Object> c = contract(member, id);
        Map<String, Object> t = template(c);
        List<String> summary = new ArrayList<String>(List.of("合同摘要"));
        for (Map<String, Object> q : questions(t)) {
            summary.add(q.get("body") + "：" + answer(c, String.valueOf(q.get("number"))));
        }
        List<Map<String, Object>> attaches = new ArrayList<Map<String, Object>>();
        attaches.add(attach(store(pdf(summary)), "合同摘要", "attach"));
        if (t.get("notice") != null) {
            attaches.add(attach(store(pdf((List<String>) t.get("notice"))), "风险提示", "notice"));
        }
        c.put("file", render(c));
        c.put("attaches", attaches);
        c.put("status", "2");
        c.put("readFlag", "0");
        c.put("updateAt", BackendServer.iso(System.currentTimeMillis()));
        return map("file", c.get("file"), "attaches", attaches);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> contracts(Map<String, Object> member) {
        return (List<Map<String, Object>>) member.computeIfAbsent("contracts", k -> new CopyOnWriteArrayList<Object>());
    }

    static Map<String, Object> contract(Map<String, Object> member, String id) {
        for (Map<String, Object> c : contracts(member)) {
            if (c.get("_id").equals(id)) {
                return c;
            }
        }
        throw new ApiError("NOT_FOUND", "没有该合同");
    }

    /** Contract types and sub-types whose name holds the keyword, each with its ancestors. */
    static List<Map<String, Object>> search(String name) {
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : CATEGORIES) {
            if (!"1".equals(c.get("level")) && !(Boolean) c.get("role") && ((String) c.get("name")).contains(name)) {
                List<Map<String, Object>> ancestors = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> a = category((String) c.get("parentId")); a != null; a = category((String) a.get("parentId"))) {
                    ancestors.add(a);
                }
                Map<String, Object> hit = new LinkedHashMap<String, Object>(c);
                hit.put("ancestor", ancestors);
                hits.add(hit);
            }
        }
        return hits;
    }

    static Map<String, Object> template(Map<String, Object> contract) {
        return template((String) contract.get("type"), (String) contract.get("target"));
    }

    static Map<String, Object> template(String type, String target) {
        for (Map<String, Object> t : TEMPLATES) {
            if (t.get("type").equals(type) && (t.get("target") == null || t.get("target").equals(target))) {
                return t;
            }
        }
        throw new ApiError("TEMPLATE_NOT_FOUND", "没有该文书的模板");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> questions(Map<String, Object> template) {
        return (List<Map<String, Object>>) template.get("questions");
    }

    /** The template's text with the answers filled in, as a stored PDF; its file id. */
    @SuppressWarnings("unchecked")
    static String render(Map<String, Object> c) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : (List<String>) template(c).get("body")) {
            for (Map<String, Object> q : questions(template(c))) {
                line = line.replace("{" + q.get("number") + "}", answer(c, String.valueOf(q.get("number"))));
            }
            lines.add(line);
        }
        return store(pdf(lines));
    }

    /** The answer to question number n: a text, or a list shown joined. */
    @SuppressWarnings("unchecked")
    public static String answer(Map<String, Object> c, String n) {
        for (Map<String, Object> a : (List<Map<String, Object>>) c.get("answer")) {
            if (n.equals(a.get("number"))) {
                return a.get("value") instanceof List ? String.join("、", (List<String>) a.get("value")) : String.valueOf(a.get("value"));
            }
        }
        return "____";
    }

    static String store(byte[] bytes) {
        String id = server.newId();
        FileRoutes.bytes.put(id, bytes);
        return id;
    }

    /** One A4 page with a line each; page objects left uncompressed, as PDF readers of any kind find them. */
    static byte[] pdf(List<String> lines) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDFont font = font(doc);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(font, 12);
                text.setLeading(20);
                text.newLineAtOffset(56, 780);
                for (String line : lines) {
                    text.showText(showable(font, line));
                    text.newLine();
                }
                text.endText();
            }
            doc.save(out, CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    /** A Chinese font the machine has (fc-list), embedded; with none, Helvetica, embedded by none. */
    static PDFont font(PDDocument doc) {
        try {
            Process fc = new ProcessBuilder("fc-list", ":lang=zh", "file").start();
            for (String line : new String(fc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                File file = new File(line.replaceAll(":\\s*$", "").trim());
                try {
                    if (file.getName().endsWith(".ttc")) {
                        TrueTypeFont[] first = new TrueTypeFont[1];
                        new TrueTypeCollection(file).processAllFonts(f -> first[0] = first[0] == null ? f : first[0]);
                        return PDType0Font.load(doc, first[0], true);
                    } else if (file.getName().endsWith(".ttf")) {
                        return PDType0Font.load(doc, file);
                    }
                } catch (Exception e) {
                    // A font PDFBox cannot embed: try the next one.
                }
            }
        } catch (Exception e) {
            // No fontconfig.
        }
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /** The characters of the line that the font can show. */
    static String showable(PDFont font, String line) {
        StringBuilder sb = new StringBuilder();
        line.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (Exception e) {
                // Not in the font.
            }
        });
        return sb.toString();
    }

    static Map<String, Object> attach(String id, String name, String type) {
        return map("id", id, "fileId", id, "name", name, "type", type);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String text) {
        return text == null ? new LinkedHashMap<String, Object>() : BackendServer.GSON.fromJson(text, Map.class);
    }

    static Map<String, Object> category(String id) {
        for (Map<String, Object> c : CATEGORIES) {
            if (c.get("categoryId").equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static void category(String id, String name, String parentId, boolean role) {
        Map<String, Object> parent = category(parentId);
        CATEGORIES.add(map("categoryId", id, "name", name, "parentId", parentId, "role", role,
                "level", parent == null ? "1" : String.valueOf(Integer.parseInt((String) parent.get("level")) + 1)));
    }

    /** A question; options are label, value pairs (value null: a choice of the label alone). */
    private static Map<String, Object> q(int number, String type, String body, String help, String... options) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 0; i < options.length; i += 2) {
            list.add(options[i + 1] == null ? new String[] { options[i] } : new String[] { options[i], options[i + 1] });
        }
        return map("number", number, "type", type, "body", body, "help", help, "options", list);
    }

    private static void template(String type, String target, String name, List<Map<String, Object>> questions,
            List<String> body, List<String> notice) {
        TEMPLATES.add(map("_id", "TPL" + (TEMPLATES.size() + 1), "type", type, "target", target, "name", name,
                "questions", questions, "body", body, "notice", notice));
    }
}
