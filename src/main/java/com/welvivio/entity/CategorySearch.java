/*
 * A category search hit that carries its level and its ancestor chain. toCategory copies only the
 * four fields Category has and drops level and ancestor.
 */
package com.welvivio.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 分类搜索结果
 */
public class CategorySearch implements Serializable {

	public String categoryId;
	public String name;
	public String parentId;
	public boolean role;
	/** "1", "2", "3" */
	public String level;
	/** 上级分类 */
	public List<CategorySearch> ancestor;

	public Category toCategory() {
		Category c = new Category();
		c.categoryId = categoryId;
		c.name = name;
		c.parentId = parentId;
		c.role = role;
		return c;
	}
}
