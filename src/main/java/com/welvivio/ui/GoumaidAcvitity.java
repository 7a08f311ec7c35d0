package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 购买服务: the purchase screen of one service, written once for GoumaidAcvitity,
 * BuySubpackageActivity and BuyPackageActivity. Callers pass "service_type" (ST0000 … ST0005) and
 * "service_name", which is the title. Not yet built: only its page with the title and the back
 * button.
 */
public class GoumaidAcvitity extends BaseActivity {

	@ViewInject(R.id.title_tv)
	TextView title_tv;

	protected String serviceType;
	protected String serviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goumai);

		serviceType = getIntent().getStringExtra("service_type");
		serviceName = getIntent().getStringExtra("service_name");
		// Without a name the layout's "购买服务" stays.
		if (serviceName != null) {
			title_tv.setText(serviceName);
		}
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
