/*
 * One contract review request as the server lists it: the request text, its timestamps and the
 * resulting files.
 */
package com.welvivio.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 合同审核
 */
public class ContractAudit implements Serializable {

	/** 审核要求 */
	public String description;
	public String createAt;
	/** 审核完成时间，空表示正在审核 */
	public String completeAt;
	/** 审核后的文件 */
	public List<LawFile> document;
}
