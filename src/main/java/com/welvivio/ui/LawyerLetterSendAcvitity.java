/*
 * Validates the letter form and then builds the request body from it and the evidence files handed
 * to the submit override. The radio group switches between the personal and company fields through
 * showType, and the personal flag then picks which fields are checked and sent. A null letterId
 * sends a new letter with the member's uid; otherwise the letter with that id is updated.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawFile;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 发律师函: a personal letter (the member's name) or a company's (CT0001: the company and its legal
 * representative), the facts and what the member asks, and pictures of the evidence. Sending spends
 * one ST0002 (/letter/add). With a letterId (LawyerLetterSendEditAcvitity) the form saves that letter
 * instead (/letter/update).
 */
public class LawyerLetterSendAcvitity extends UploadFormActivity {
	@ViewInject(R.id.title_tv)
	TextView title_tv;
	@ViewInject(R.id.type_rg)
	RadioGroup type_rg;
	@ViewInject(R.id.name_et)
	EditText name_et;
	@ViewInject(R.id.company_ll)
	View company_ll;
	@ViewInject(R.id.corporate_et)
	EditText corporate_et;
	@ViewInject(R.id.represents_et)
	EditText represents_et;
	@ViewInject(R.id.facts_et)
	EditText facts_et;

	/**
	 * Starts true, so until the radio group changes, the personal name is the field that is
	 * checked and sent.
	 */
	boolean personal = true;
	/**
	 * Nothing in this class assigns it, so the new-letter path is taken unless it is set from
	 * outside.
	 */
	String letterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyer_letter_send);
		type_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showType(checkedId == R.id.personal_rb);
			}
		});
	}

	/**
	 * Hiding the other type's fields keeps their text, but submit leaves it out.
	 */
	void showType(boolean personal) {
		this.personal = personal;
		name_et.setVisibility(personal ? View.VISIBLE : View.GONE);
		company_ll.setVisibility(personal ? View.GONE : View.VISIBLE);
	}

	@OnClick(R.id.submit_tv)
	public void commit(View v) {
		// Only the name or company field is required; the representative may be empty.
		if ((personal ? name_et : corporate_et).length() == 0) {
			showToast(personal ? "请输入您的姓名" : "请输入企业名称");
		} else if (facts_et.length() == 0) {
			showToast("请描述事实与诉求");
		} else {
			// The prompt for a new letter names the one service it spends.
			confirm(letterId == null ? "您确定消费1份发律师函服务？" : "您确定保存修改吗？");
		}
	}

	@Override
	void submit(List<LawFile> files) {
		// LinkedHashMap keeps the keys in insertion order when the body is serialized.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("type", personal ? "CT0002" : "CT0001");
		if (personal) {
			data.put("name", name_et.getText().toString());
		} else {
			data.put("corporate", corporate_et.getText().toString());
			data.put("represents", represents_et.getText().toString());
		}
		data.put("facts", facts_et.getText().toString());
		data.put("files", files);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("data", data);
		// A new letter carries the member's uid, while an update carries the letter's id; send's
		// first argument is true only for the update.
		if (letterId == null) {
			body.put("uid", DataHolder.getInstance().getUser()._id);
			send(false, "/letter/add", body);
		} else {
			body.put("id", letterId);
			send(true, "/letter/update", body);
		}
	}
}
