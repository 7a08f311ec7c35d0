package com.welvivio.entity;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {

	/** 服务器上的用户 id */
	public String _id;
	/** 登录名（手机号） */
	public String id;
	/** 昵称 */
	public String name;
	/** 扩展信息 */
	public UserInfo extend;
}
