/*
 * A lawyer's letter request: sender details, facts, evidence files, status code, read flag,
 * timestamps and result documents. progress maps each status code to the time it was reached.
 */
package com.welvivio.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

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
	/** 事实与诉求 */
	public String facts;
	/** 证据材料 */
	public List<LawFile> files;
	/** LS0001 ~ LS0005 */
	public String status;
	/** "0" 未读 */
	public String readFlag;
	public String createAt;
	public String updateAt;
	public String completeAt;
	public List<LawFile> document;
	/** 各进度（LS0001 ~ LS0005）的到达时间 */
	public Map<String, String> progress;
}
