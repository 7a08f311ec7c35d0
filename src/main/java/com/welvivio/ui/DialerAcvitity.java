package com.welvivio.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.DialLog;
import com.welvivio.entity.User;
import com.welvivio.util.ContactUtils;
import com.welvivio.util.CunnarUtils;
import com.welvivio.util.DBUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.DialerView;
import com.welvivio.widget.Toaster;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 拨号: the dial log (the DialLog table, newest first) under DialerView, whose dial button calls
 * callClick. A tap on a logged number puts it back on the pad.
 */
public class DialerAcvitity extends BaseActivity {

	@ViewInject(R.id.dialer_v)
	DialerView dialer_v;
	@ViewInject(R.id.keypad_tv)
	View keypad_tv;
	@ViewInject(R.id.log_lv)
	ListView log_lv;
	final List<DialLog> logs = new ArrayList<DialLog>();
	ArrayAdapter<DialLog> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialer);
		// The layout's params replace the ones DialerView set itself; it sits at the bottom.
		dialer_v.resetLayoutParams();
		// The pad starts shown; the title's button brings it back once it is folded away.
		keypad_tv.setVisibility(View.GONE);
		dialer_v.setOnVisibilityChangedListener(new DialerView.OnVisibilityChangedListener() {

			@Override
			public void onChanged(boolean isVisible) {
				keypad_tv.setVisibility(isVisible ? View.GONE : View.VISIBLE);
			}
		});
		adapter = new ArrayAdapter<DialLog>(this, android.R.layout.simple_list_item_2, android.R.id.text1, logs) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				DialLog log = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(log.name) ? log.mobile
						: log.name + "  " + log.mobile);
				((TextView) v.findViewById(android.R.id.text2)).setText(TimeUtils.formatPersonal(log.time));
				return v;
			}
		};
		log_lv.setAdapter(adapter);
		loadLogs();
		registerCaller();
	}

	private void loadLogs() {
		logs.clear();
		try {
			logs.addAll(DBUtils.getDbUtils().findAll(DialLog.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.reverse(logs);
		adapter.notifyDataSetChanged();
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.keypad_tv)
	public void showKeypad(View v) {
		dialer_v.show();
	}

	@OnItemClick(R.id.log_lv)
	public void redial(AdapterView<?> parent, View view, int position, long id) {
		dialer_v.setInput(logs.get(position).mobile);
		dialer_v.show();
	}

	/**
	 * 网络回拨: the Cunnar cloud rings the user's own phone, then connects it to mobile.
	 */
	public void callClick(final String mobile) {
		placeCall(mobile, null);
		loadLogs();
	}

	/**
	 * Places the recorded callback call to mobile and keeps it in the dial log; ContactActivity
	 * calls its contacts this way too.
	 */
	static void placeCall(String mobile, String name) {
		String caller = caller();
		if (caller == null) {
			return;
		}
		Toaster.show("正在呼叫" + mobile + "…");
		CunnarUtils.getInstance().call(caller, mobile, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Toaster.show("呼叫成功，请留意来电");
				return true;
			}
		});
		DialLog log = new DialLog();
		log.mobile = mobile;
		log.name = name;
		log.time = System.currentTimeMillis();
		ContactUtils.addDialLog(log);
	}

	/**
	 * Registers the member's mobile with the Cunnar cloud, which its calls need first.
	 */
	static void registerCaller() {
		String caller = caller();
		if (caller != null) {
			CunnarUtils.getInstance().initUser(caller);
		}
	}

	/**
	 * The member's own mobile, which the cloud rings first; null when nobody is logged in.
	 */
	private static String caller() {
		User user = DataHolder.getInstance().getUser();
		if (user == null) {
			return null;
		}
		return user.extend != null && user.extend.mobile != null ? user.extend.mobile : user.id;
	}
}
