/*
 * Form for a contract review request: the member's description plus picked contract files. A
 * confirmation is offered only when at least one file is picked. submit receives the files as
 * LawFile references and wraps them with the description and the user's id. The picked paths, the
 * confirm step and send all come from the UploadFormActivity base.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvivio.R;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawFile;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交合同审核: what the member wants checked and pictures of the contract. Submitting spends one
 * ST0004 (/contractAudit/add).
 */
public class AgreementVerifyCommitAcvitity extends UploadFormActivity {
	@ViewInject(R.id.demand_et)
	EditText demand_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_verify_commit);
	}

	@OnClick(R.id.submit_tv)
	public void commit(View v) {
		// At least one picked file is required before the confirmation is shown.
		if (paths.isEmpty()) {
			showToast("至少添加一份合同文件");
		} else {
			confirm("您确定消费1份合同审核服务？");
		}
	}

	@Override
	void submit(List<LawFile> files) {
		// The body shape is {data: {description, files}, uid}. LinkedHashMap keeps the keys in
		// insertion order.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("description", demand_et.getText().toString());
		data.put("files", files);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("data", data);
		// uid is the server-side user id (_id), not the login name.
		body.put("uid", DataHolder.getInstance().getUser()._id);
		send(false, "/contractAudit/add", body);
	}
}
