/*
 * Runs the personal-centre screen: a greeting built from the user held by DataHolder, a bottom
 * menu, and tap handlers that open other screens. initViews runs on every onResume, so the
 * greeting re-reads the shared user each time the screen returns to the front. Logging out goes
 * through a confirmation dialog that is created once. Confirming it starts MainActivity and then
 * clears the shared user, turns off auto-login, finishes this screen and sends a logout request.
 * Back moves the task to the background instead of closing the screen.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.BottomMenuView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class PersonalActivity extends BaseActivity {
	@ViewInject(R.id.name_tv)
	TextView name_tv;
	@ViewInject(R.id.menu_v)
	BottomMenuView menu_v;
	@ViewInject(R.id.top_fl)
	View top_fl;
	BaseDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		getRemind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initViews();
	}

	private void initViews() {
		// The top area gets a third of the screen height, using integer division; for example,
		// 1920 px gives 640.
		setLayoutHeight(top_fl, DeviceUtils.getScreenHeight(this) * 1 / 3);
		menu_v.setParams(this, 4);
		User user = DataHolder.getInstance().getUser();
		// Both branches reset the compound drawable and its padding, because the same TextView may
		// still show the icon from an earlier resume when the name was empty.
		if (!TextUtils.isEmpty(user.name)) {
			name_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			name_tv.setCompoundDrawablePadding(0);
			// 设置昵称
			name_tv.setText(new StringBuilder().append(user.name)
					.append(user.extend == null || TextUtils.isEmpty(user.extend.sex) ? "" : (user.extend.isMan() ? "先生" : "小姐"))
					.append("，您好").toString());

		} else {
			// With no name, the user id is shown next to a mobile icon, and 5 dp is converted to
			// pixels for the gap.
			name_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_personal_mobile, 0, 0, 0);
			name_tv.setCompoundDrawablePadding(ConvertUtils.dip2px(this, 5.0F));
			// 设置手机号
			name_tv.setText(user.id);
		}
	}

	@OnClick(R.id.menu_edit_cl)
	private void gotoEdit(View v) {
		startActivity(PersionalEditAcvitity.class);
	}

	@OnClick(R.id.menu_order_cl)
	private void gotoOrder(View v) {
		startActivity(OrderActivity.class);
	}

	@OnClick(R.id.menu_wallet_cl)
	private void gotoWallet(View v) {
		startActivity(WalletAcvitity.class);
	}

	@OnClick(R.id.menu_address_tv)
	private void gotoAddress(View v) {
		startActivity(AddressAcvitity.class);
	}

	@OnClick(R.id.menu_about_tv)
	private void about(View v) {
		startActivity(AboutAcvitity.class);
	}

	@OnClick(R.id.exit_tv)
	private void doExit(View v) {
		// The dialog is built and given its listener once, then reused on later taps.
		if (dialog == null) {
			dialog = new BaseDialog(this);
			dialog.setRightText("立即退出");
			dialog.setMessageText("确定退出当前账户？");
			dialog.setOnClickListener(new BaseDialog.OnClickListener() {

				@Override
				public void onRightClick(BaseDialog dialog) {
					dialog.dismiss();
					// MainActivity is started before this screen is finished.
					Intent intent = new Intent(PersonalActivity.this, MainActivity.class);
					PersonalActivity.this.startActivity(intent);
					// This calls the private no-argument doExit, not this click handler.
					PersonalActivity.this.doExit();
				}

				@Override
				public void onLeftClick(BaseDialog dialog) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Clears the shared user and the "user_auto_login" flag before finishing, then sends the
	 * logout GET with a plain callback whose response is not read here.
	 */
	private void doExit() {
		DataHolder.getInstance().setUser(null);
		SharedPrefUtils.saveBoolean("user_auto_login", false);
		finish();
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/user/logout", new HttpUtils.RequestCallback());
	}

	public void onEvent(String str) {
		// Only "steward_has_new" flags the menu; any other string is ignored.
		if ("steward_has_new".equals(str)) {
			menu_v.setStewardHasNew(true);
		}
	}

	/**
	 * The screen stays alive in the background rather than being finished.
	 */
	@Override
	public void onBackPressed() {
		// 后退，回到 Home
		moveTaskToBack(true);
	}
}
