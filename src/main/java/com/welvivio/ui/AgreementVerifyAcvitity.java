package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 我的合同审核. Not yet built: only its page with the title and the back button.
 */
public class AgreementVerifyAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_verify);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
