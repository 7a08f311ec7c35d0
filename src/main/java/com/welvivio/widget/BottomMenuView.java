/*
 * Draws a four-tab bottom bar and opens the activity for the tapped tab. initView inflates the
 * buttons and makes this view their click handler; setParams records the owning activity and which
 * tab to highlight. onClick builds an Intent only when the tapped tab differs from the current
 * one, sends the steward and personal tabs to the login screen when DataHolder reports no
 * logged-in user, may finish the owning activity, then starts the intent. A badge on the steward
 * tab starts hidden and is toggled by setStewardHasNew.
 */
package com.welvivio.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.welvivio.R;
import com.welvivio.app.DataHolder;
import com.welvivio.ui.RiskTipActivity;
import com.welvivio.ui.StewardActivity;
import com.welvivio.ui.LoginActivity;
import com.welvivio.ui.MainActivity;
import com.welvivio.ui.PersonalActivity;
import com.welvivio.util.ApiUtils;

/**
 * 底部菜单栏
 */
public class BottomMenuView extends LinearLayout implements View.OnClickListener {

	View home_ib;
	View steward_ib;
	View fast_lawsuit_ib;
	View personal_ib;
	View has_new_mark_iv;
	
	public BottomMenuView(Context context) {
		super(context);
		initView();
	}

	public BottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BottomMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		this.setOrientation(HORIZONTAL);
		this.setBackgroundResource(R.drawable.top_alpha_bg);
		inflate(getContext(), R.layout.bottom_menu, this);
		
		home_ib = findViewById(R.id.home_ib);
		steward_ib = findViewById(R.id.steward_ib);
		fast_lawsuit_ib = findViewById(R.id.fast_lawsuit_ib);
		personal_ib = findViewById(R.id.personal_ib);
		has_new_mark_iv = findViewById(R.id.has_new_mark_iv);
		
		home_ib.setOnClickListener(this);
		steward_ib.setOnClickListener(this);
		fast_lawsuit_ib.setOnClickListener(this);
		personal_ib.setOnClickListener(this);
		
		// INVISIBLE keeps the badge's space, so showing it later does not shift the tab layout.
		setStewardHasNew(false);
	}

	// 1 = home, 2 = steward, 3 = fast lawsuit, 4 = personal
	int curId = 0;

	/**
	 * curId keeps the raw value even when it matches no tab, e.g. setSelection(0) highlights the
	 * steward tab through the default case, yet tapping steward still opens its screen because 0
	 * != 2.
	 */
	public void setSelection(int id) {
		curId = id;
		Log.i("test", "curId = " + curId);
		// All four are cleared first so at most one tab stays highlighted after any call.
		home_ib.setSelected(false);
		steward_ib.setSelected(false);
		fast_lawsuit_ib.setSelected(false);
		personal_ib.setSelected(false);

		switch (id) {
		case 1:
			home_ib.setSelected(true);
			break;
		case 2:
			steward_ib.setSelected(true);
			break;
		case 3:
			fast_lawsuit_ib.setSelected(true);
			break;
		case 4:
			personal_ib.setSelected(true);
			break;
		default:
			steward_ib.setSelected(true);
			break;
		}
	}

	public void setStewardHasNew(boolean hasNew) {
		has_new_mark_iv.setVisibility(hasNew ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Stays null unless setParams is called, and then no activity is finished on tab change.
	 */
	Activity ownActivity;

	public void setParams(Activity ownActivity, int selection) {
		Log.i("test", "selection = " + selection);
		this.ownActivity = ownActivity;
		setSelection(selection);
	}

	@Override
	public void onClick(View v) {
		// Remains null when the tapped tab is already current, so such a tap starts nothing.
		Intent it = null;
		switch (v.getId()) {
		case R.id.home_ib:
			if (curId != 1) {
				it = new Intent(getContext(), MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get only
				// CLEAR_TOP. It works only together with FLAG_ACTIVITY_NEW_TASK.
				if (ApiUtils.hasApi11()) {
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			break;
		case R.id.steward_ib:
			if (curId != 2) {
				Log.i("test", "进来半天");
				// Login state is read at tap time, so logging in or out changes where the tab
				// leads without rebuilding the bar.
				it = new Intent(getContext(), DataHolder.getInstance().isLogin() ? StewardActivity.class : LoginActivity.class);
			}
			break;
		case R.id.fast_lawsuit_ib:
			if (curId != 3) {
				it = new Intent(getContext(), RiskTipActivity.class);
			}
			break;
		case R.id.personal_ib:
			if (curId != 4) {
				it = new Intent(getContext(), DataHolder.getInstance().isLogin() ? PersonalActivity.class : LoginActivity.class);
			}
			break;
		}
		if (it != null) {
			// When an owning activity is set, it is finished before the next tab opens; the login
			// screen that a tab opens when no user is logged in goes back to it.
			if (ownActivity != null && !LoginActivity.class.getName().equals(it.getComponent().getClassName())) {
				ownActivity.finish();
			}
			// CLEAR_TOP is added to every launch, so if the target activity is already in the
			// task, the activities above it are removed and it comes forward.
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getContext().startActivity(it);
		}
	}

}
