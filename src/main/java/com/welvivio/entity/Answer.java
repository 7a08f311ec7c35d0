package com.welvivio.entity;

import java.io.Serializable;

/**
 * 合同问答的答案
 */
public class Answer implements Serializable {

	/** 问题编号 */
	public String number;
	/** 问题类型 */
	public String type;
	/** String，或 multi 时的 List<String> */
	public Object value;

	public Answer() {
	}

	public Answer(String number, String type) {
		this.number = number;
		this.type = type;
	}
}
