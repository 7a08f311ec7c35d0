/*
 * One call record: the number dialled, the contact name, the start time and the duration.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 拨打记录（本地数据库表）
 */
public class DialLog implements Serializable {

	public int id;
	public String mobile;
	/** 通话时间（毫秒） */
	public long time;
	public String name;
	/** 通话时长（秒） */
	public String length;
}
