/*
 * Lets the user pick one of three payment methods; each tap stores the chosen label under the
 * "type" extra, returns RESULT_OK and closes the screen.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 支付方式选择
 *
 *
 */
public class PayTypeSelectAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_type_select);
		initViews();
	}


	private void initViews() {

	}

	@OnClick(R.id.back_btn)
	public void back(View v) {
		onBackPressed();
	}
	
	@OnClick(R.id.pay01_rl)
	public void pay01(View v){
		// The intent that started this screen is reused as the result, so any extras it arrived
		// with are returned too.
		getIntent().putExtra("type", "支付宝");
		setResult(RESULT_OK,getIntent());
		finish();
	}
	@OnClick(R.id.pay02_rl)
	public void pay02(View v){
		getIntent().putExtra("type", "银联支付");
		setResult(RESULT_OK,getIntent());
		finish();
	}
	@OnClick(R.id.pay03_rl)
	public void pay03(View v){
		getIntent().putExtra("type", "凭证上传");
		setResult(RESULT_OK,getIntent());
		finish();
	}

}
