package com.welvivio.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.util.CunnarUtils;
import com.welvivio.widget.DialerView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 拨号: hosts DialerView, whose dial button calls callClick. Not yet built beyond the page, the
 * dial pad and the recorded callback call.
 */
public class DialerAcvitity extends BaseActivity {

	@ViewInject(R.id.dialer_v)
	DialerView dialer_v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialer);
		// The layout's params replace the ones DialerView set itself; it sits at the bottom.
		dialer_v.resetLayoutParams();
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.keypad_tv)
	public void showKeypad(View v) {
		dialer_v.show();
	}

	/**
	 * 网络回拨: the Cunnar cloud rings the user's own phone, then connects it to mobile.
	 */
	public void callClick(final String mobile) {
		User user = DataHolder.getInstance().getUser();
		if (user == null) {
			return;
		}
		String caller = user.extend != null && user.extend.mobile != null ? user.extend.mobile : user.id;
		showToast("正在呼叫" + mobile + "…");
		CunnarUtils.getInstance().call(caller, mobile, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				showToast("呼叫成功，请留意来电");
				return true;
			}
		});
	}
}
