package com.welvivio.entity;

import java.io.Serializable;

/**
 * 知识库文书分类
 */
public class Category implements Serializable {

	public String categoryId;
	public String name;
	/** 上级分类的 categoryId */
	public String parentId;
	/** 是否合同角色 */
	public boolean role;

	public boolean isRole() {
		return role;
	}

	public boolean hasNoTemp() {
		return hasNoTemp(categoryId);
	}

	/**
	 * Categories without a template (custom requests) have ids ending in "999", e.g. NW2999.
	 */
	public static boolean hasNoTemp(String categoryId) {
		return categoryId != null && categoryId.endsWith("999");
	}
}
