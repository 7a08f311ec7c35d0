/*
 * One legal consultation: its id, kind, question text, and the times and length of the reply or
 * call.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 法律咨询
 */
public class LawConsult implements Serializable {

	public String _id;
	/** 咨询方式 */
	public String type;
	public String question;
	public String createAt;
	/** 通话开始时间 */
	public String startTime;
	/** 回复时间（电话咨询为通话结束时间），空表示尚未回复 */
	public String endTime;
	/** 时长（分钟） */
	public String duration;
}
