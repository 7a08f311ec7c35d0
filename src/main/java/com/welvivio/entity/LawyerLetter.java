package com.welvivio.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 律师函
 */
public class LawyerLetter implements Serializable {

	public String _id;
	/** "CT0001" 企业，其他为个人 */
	public String type;
	public String corporate;
	public String represents;
	public String name;
	/** LS0001 ~ LS0005 */
	public String status;
	/** "0" 未读 */
	public String readFlag;
	public String createAt;
	public String updateAt;
	public String completeAt;
	public List<LawFile> document;
}
