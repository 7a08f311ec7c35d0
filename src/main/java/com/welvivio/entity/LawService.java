/*
 * The remaining amount of one service type for the member.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 一项服务的剩余量
 */
public class LawService implements Serializable {

	/** ST0001 ~ ST0005 */
	public String serviceType;
	public int remainAmounttotal;
}
