package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.entity.ContractAudit;
import com.welvivio.util.TimeUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * 我的合同审核: the ST0004 counter, a button that leads to submitting a contract or to buying more,
 * and the member's review requests page by page with their state; a finished review opens the
 * reviewed file. The list reloads each time the screen shows, as the letters' list does.
 */
public class AgreementVerifyAcvitity extends ServiceListActivity<ContractAudit> {

	public AgreementVerifyAcvitity() {
		super(R.layout.activity_agreement_verify, "ST0004", "合同审核", "份", "/app/contractAudit/list", "暂时没有合同审核",
				new TypeToken<List<ContractAudit>>() {
				}.getType());
	}

	@Override
	boolean changed() {
		return true;
	}

	@OnClick(R.id.commit_tv)
	public void commit(View v) {
		use(AgreementVerifyCommitAcvitity.class);
	}

	@Override
	View getView(final ContractAudit item, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.item_law_consult, parent, false);
		}
		boolean done = !TextUtils.isEmpty(item.completeAt);
		((TextView) convertView.findViewById(R.id.title_tv)).setText(item.description);
		((TextView) convertView.findViewById(R.id.time_tv)).setText("提交时间  "
				+ TimeUtils.format(TimeUtils.formatServerTime(item.createAt), "yyyy-MM-dd HH:mm"));
		TextView state_tv = (TextView) convertView.findViewById(R.id.state_tv);
		state_tv.setText(done ? "已审核" : "审核中");
		state_tv.setTextColor(getResources().getColor(done ? R.color.gray : R.color.red_light));
		TextView view_tv = (TextView) convertView.findViewById(R.id.edit_tv);
		view_tv.setText("查看");
		view_tv.setVisibility(done ? View.VISIBLE : View.GONE);
		view_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.URL_ROOT_HTTPS
							+ "/file/download.json?fileId=" + item.document.get(0).fileId)));
				} catch (Exception e) {
					showToast("文件不存在");
				}
			}
		});
		return convertView;
	}
}
