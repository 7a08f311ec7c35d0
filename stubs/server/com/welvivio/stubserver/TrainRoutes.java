/*
 * Stand-in for the backend's law-training endpoint (part of BackendServer): /train/list pages the
 * platform's training courses, which are this stand-in's own list.
 */
package com.welvivio.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TrainRoutes {

    /** The training courses, as the app reads them: {name}. */
    static final List<Map<String, Object>> TRAININGS = new ArrayList<Map<String, Object>>();

    static {
        for (String name : new String[] {"劳动合同的订立与解除", "企业用工风险防范", "合同审查要点", "公司股权设计",
                "知识产权保护入门", "民间借贷纠纷处理", "房屋租赁常见纠纷", "电子商务法解读", "个人信息保护合规",
                "应收账款催收实务", "婚姻家庭财产规划", "交通事故责任与赔偿"}) {
            TRAININGS.add(Map.of("name", name));
        }
    }

    private TrainRoutes() {
    }

    public static void register(BackendServer b) {
        b.route("GET", "/train/list", r -> BackendServer.page(r, TRAININGS));
    }
}
