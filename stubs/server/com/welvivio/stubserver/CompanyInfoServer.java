/*
 * Stand-in for the company-information API (AppConfig.URL_YJ_ROOT): the provinces
 * (/eciv2/provinces) and the company search (/eciv2/search: name holding the keyword, optionally in
 * one province), over the stand-in's own list of companies. Replies are {"data": {"Result": [...]}};
 * a wrong key (AppConfig.KEY_YJ) answers HTTP 403.
 */
package com.welvivio.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompanyInfoServer extends PlainServer<CompanyInfoServer> {

    /** Code and name of each province. */
    static final String PROVINCES = "BJ 北京,TJ 天津,HB 河北,SX 山西,NMG 内蒙古,LN 辽宁,JL 吉林,HLJ 黑龙江,SH 上海,"
            + "JS 江苏,ZJ 浙江,AH 安徽,FJ 福建,JX 江西,SD 山东,HEN 河南,HUB 湖北,HUN 湖南,GD 广东,GX 广西,"
            + "HAIN 海南,CQ 重庆,SC 四川,GZ 贵州,YN 云南,XZ 西藏,SAX 陕西,GS 甘肃,QH 青海,NX 宁夏,XJ 新疆";

    /** The companies: province code, name, legal representative, founding date, status. */
    static final String[] COMPANIES = {
            "BJ|北京星河科技有限公司|王磊|2012-05-18|存续",
            "BJ|北京长城建筑工程有限公司|赵刚|2003-09-02|存续",
            "SH|上海星河贸易有限公司|陈静|2015-03-27|存续",
            "SH|上海浦江餐饮管理有限公司|周敏|2009-11-11|注销",
            "GD|广州星河电子有限公司|李强|2011-07-08|存续",
            "GD|深圳海鸥网络科技有限公司|黄伟|2016-01-20|存续",
            "ZJ|杭州西湖茶业有限公司|吴芳|2007-04-15|存续",
            "JS|南京金陵物流有限公司|孙涛|2013-08-30|吊销",
            "SC|成都天府文化传媒有限公司|刘洋|2018-12-03|存续",
            "HUB|武汉长江机械制造有限公司|郑勇|2005-06-22|存续",
    };

    /** The key issued to the app. */
    final String key = System.getProperty("welvivio.key.yj", "YOUR_KEY");

    @Override
    protected Object answer(HttpExchange exchange, String path, Map<String, String> p) {
        if (!key.equals(p.get("key"))) {
            throw new Refused(403, Map.of("Status", "101", "Message", "KEY 无效"));
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (path.equals("/eciv2/provinces")) {
            for (String province : PROVINCES.split(",")) {
                String[] f = province.split(" ");
                result.add(Map.of("Code", f[0], "ProvinceName", f[1]));
            }
        } else if (path.equals("/eciv2/search")) {
            String keyword = p.getOrDefault("keyword", "");
            String province = p.get("provinceCode");
            if (keyword.isEmpty()) {
                throw new Refused(400, Map.of("Status", "201", "Message", "缺少查询关键字"));
            }
            for (String company : COMPANIES) {
                String[] f = company.split("\\|");
                if (f[1].contains(keyword) && (province == null || province.equals(f[0]))) {
                    Map<String, String> c = new LinkedHashMap<String, String>();
                    c.put("Name", f[1]);
                    c.put("OperName", f[2]);
                    c.put("StartDate", f[3]);
                    c.put("Status", f[4]);
                    c.put("ProvinceCode", f[0]);
                    result.add(c);
                }
            }
        } else {
            throw new Refused(404, Map.of("Status", "404", "Message", path));
        }
        return Map.of("data", Map.of("Status", "200", "Result", result));
    }
}
