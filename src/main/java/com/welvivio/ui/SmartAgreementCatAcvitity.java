/*
 * A fixed step screen: previous closes it and opens the questionnaire screen with no extras,
 * finish opens the finish screen while this one stays on the back stack.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SmartAgreementCatAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_cat);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.step_pre)
	public void gotoPreStep(View v) {
		finish();
		startActivity(SmartAgreementAqAcvitity.class);
	}

	@OnClick(R.id.step_finish)
	public void gotoFinish(View v) {
		startActivity(SmartAgreementFinishAcvitity.class);
	}

}
