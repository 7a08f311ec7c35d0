package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 申请发票 (request code 5555, with "amount" and "orderid"; RESULT_OK must carry "invoceid"). Not yet built: only its page with the title and the back button.
 */
public class FapiaoAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fapiao);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
