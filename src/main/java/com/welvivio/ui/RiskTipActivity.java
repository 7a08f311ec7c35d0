/*
 * Shows the risk tip layout; its back icon runs the same handling as the system back key.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RiskTipActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_tip);
	}
	
	@OnClick(R.id.back_iv)
	public void back(View v){
		onBackPressed();
	}

}
