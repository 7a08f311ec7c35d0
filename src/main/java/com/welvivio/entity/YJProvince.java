package com.welvivio.entity;

import java.io.Serializable;

/**
 * 企业信息接口的省份
 */
public class YJProvince implements Serializable {

	public String Code;
	public String ProvinceName;
	/** Code 的首字母，本地分组用 */
	public String FirstAlpha;

	/** The section letter, which the province list groups by. */
	@Override
	public String toString() {
		return FirstAlpha != null ? FirstAlpha : String.valueOf(Code);
	}
}
