package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 激活卡. Not yet built: only its page with the title and the back button.
 */
public class ActivateCardAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_card);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
