/*
 * Service screen that shows the service phone number and offers a direct call, plus buttons for
 * dialing, contacts and recorded calls. Those three pages open only when DataHolder reports the
 * user as logged in; the direct call to the service number does not check login.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class VoiceAcvitity extends BaseActivity {

	@ViewInject(R.id.call_tv)
	TextView call_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice);
		initView();
		getRemind();
	}

	private void initView() {
		refreshTimeInfo();
		call_tv.setText(AppConfig.SERVICE_CALL);
	}

	private void refreshTimeInfo() {

	}

	@OnClick(R.id.back)
	private void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.call_dail)
	private void gotoDialer(View v) {
		if (DataHolder.getInstance().isLogin(this)) {
			startActivity(DialerAcvitity.class);
		}
	}

	@OnClick(R.id.send_mms)
	private void gotoContact(View v) {
		if (DataHolder.getInstance().isLogin(this)) {
			startActivity(ContactActivity.class);
		}
	}

	@OnClick(R.id.file_bt)
	private void gotoFile(View v) {
		if (DataHolder.getInstance().isLogin(this)) {
			startActivity(VoiceFileAcvitity.class);
		}
	}

	@OnClick(R.id.call_phone)
	private void call(View v) {
		// ACTION_CALL places the call at once instead of opening the dialer, which requires the
		// CALL_PHONE permission; the number comes from AppConfig.SERVICE_CALL, the same value
		// shown in call_tv.
		Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ AppConfig.SERVICE_CALL));
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	public void onEvent(String string) {
		"steward_has_new".equals(string);
	}
}
