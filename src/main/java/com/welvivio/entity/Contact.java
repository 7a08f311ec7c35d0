/*
 * One contact row: local id, index letter, name and mobile number.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 联系人（本地数据库表）
 */
public class Contact implements Serializable {

	public int id;
	/** 姓名拼音首字母，无则为 "#" */
	public String first;
	public String name;
	public String mobile;
}
