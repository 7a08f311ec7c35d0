package com.welvivio.entity;

import java.io.Serializable;

/**
 * 合同附件
 */
public class Attach implements Serializable {

	/** 文件 id */
	public String id;
	/** 文件 id（定制合同的第一个附件用这个） */
	public String fileId;
	public String name;
	/** "attach" 附件，"notice" 风险提示 */
	public String type;

	public boolean isNotice() {
		return "notice".equals(type);
	}

	@Override
	public String toString() {
		return name;
	}
}
