package com.welvivio.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 合同问答的问题
 */
public class Question implements Serializable {

	public int number;
	/** "text", "date", "combo" 或 "multi" */
	public String type;
	public String body;
	public String help;
	/** combo: [显示, 值]；multi: [a] 或 [a, b] */
	public List<String[]> options;

	public boolean isText() {
		return "text".equals(type);
	}

	public boolean isDate() {
		return "date".equals(type);
	}

	public boolean isCombo() {
		return "combo".equals(type);
	}

	public boolean isMulti() {
		return "multi".equals(type);
	}
}
