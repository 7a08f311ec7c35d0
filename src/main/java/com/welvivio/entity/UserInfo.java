/*
 * Extra user details. isMan is true only for sex "1", so null or any other value counts as not
 * male.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 用户扩展信息
 */
public class UserInfo implements Serializable {

	/** "1" 男，"0" 女 */
	public String sex;
	public String mobile;

	public boolean isMan() {
		return "1".equals(sex);
	}
}
