/*
 * A drafted contract: its category codes, status and read flag, file ids, attachments, and the
 * questions with their answers. isFinish and getNotice read state from these fields. copy gives an
 * independent instance to edit.
 */
package com.welvivio.entity;

import com.welvivio.util.JsonUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 合同起草
 */
public class SmartAgreement implements Serializable {

	public String _id;
	/** URL 编码的文件名 */
	public String name;
	public String type;
	public String type1;
	/** "NW2999" 为定制合同 */
	public String type2;
	public String target;
	public String role;
	/** "1" 起草中，"2" 已完成 */
	public String status;
	public String comment;
	/** "0" 未读 */
	public String readFlag;
	public String createAt;
	public String updateAt;
	/** 完成后的合同文件 id */
	public String file;
	/** 预览 PDF 的文件 id */
	public String fileId;
	public List<Attach> attaches;
	public List<Question> questions;
	public List<Answer> answer;

	/**
	 * Only status "2" counts as finished; a null or any other value means still drafting.
	 */
	public boolean isFinish() {
		return "2".equals(status);
	}

	/** 风险提示 */
	public Attach getNotice() {
		// Returns the first attachment whose type is notice. Returns null when there is none or
		// when attaches is null.
		if (attaches != null) {
			for (Attach a : attaches) {
				if (a.isNotice()) {
					return a;
				}
			}
		}
		return null;
	}

	/** A deep copy. */
	public SmartAgreement copy() {
		// Serializes to JSON and parses the result back, so the copy gets its own attaches,
		// questions and answer lists.
		return JsonUtils.getGson().fromJson(JsonUtils.toJson(this), SmartAgreement.class);
	}
}
