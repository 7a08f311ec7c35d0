/*
 * Shows the consultation send screen, which offers three actions: going back, calling the
 * configured service number, and opening the upload screen.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LawConsultSendAcvitity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_consult_send);
	}
	
	@OnClick(R.id.back_ib)
	public void back(View v) {
		onBackPressed();
	}
	
	@OnClick(R.id.call_ib)
	public void gotoCall(View v) {
		// ACTION_CALL places the call directly instead of only opening the dialer.
		Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppConfig.SERVICE_CALL));
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	
	@OnClick(R.id.upload_btn)
	public void gotoUpload(View v) {
		startActivity(LawConsultUploadAcvitity.class);
	}
}
