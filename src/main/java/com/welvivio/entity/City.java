package com.welvivio.entity;

import java.io.Serializable;

/**
 * 地区（省、市、区）
 */
public class City implements Serializable {

	public String cityID;
	/** 提交前设为 cityID */
	public String id;
	public String name;
	/** 上级地区的 cityID，省为 "0" */
	public String parent;
	/** 拼音首字母，本地排序用 */
	public String first;
}
