/*
 * Signs a member in with a mobile number and password, and keeps their details on the device for
 * the next visit. onCreate refills the form from the shared preferences that doLogin's success
 * path writes ("user_remember", "user_info", "password"). Only after that does it attach the
 * watcher that blanks the password whenever the number is edited. doLogin checks the form and
 * posts the credentials. On a parsed user it stores the user in DataHolder and in preferences,
 * announces the login over EventBus and switches to MainActivity.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.util.VerifyUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.password_et)
	EditText password_et;
	@ViewInject(R.id.phone_et)
	EditText phone_et;
	@ViewInject(R.id.remember_cb)
	CheckBox remember_cb;
	@ViewInject(R.id.login_bt)
	Button login_bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The box starts ticked on every open. The saved fields are filled in only when the last
		// successful login had the box ticked and a user object was stored.
		boolean remembered = SharedPrefUtils.getBoolean("user_remember", false);
		remember_cb.setChecked(true);
		if (remembered) {
			User user = SharedPrefUtils.getObject("user_info", User.class);
			if (user != null) {
				remember_cb.setChecked(remembered);
				// The stored user's id goes into the phone field, and the cursor is placed after
				// its last character.
				phone_et.setText(user.id);
				phone_et.requestFocus();
				phone_et.setSelection(phone_et.length());
				password_et.setText(SharedPrefUtils.getString("password", ""));
			}
		}
		// The watcher is attached after the fields are filled, so restoring the saved password
		// here does not fire the watcher and wipe it.
		phone_et.addTextChangedListener(textWatcher);
	}

	// Editing the phone number clears the stored password
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any change, even one typed or deleted character, empties the field, so a remembered
			// password does not stay paired with a different number.
			password_et.setText("");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	@OnClick(R.id.btn_back_container)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.register_tv)
	public void gotoRegister(View v) {
		finish();
		startActivity(RegisterActivity.class);
	}

	@OnClick(R.id.forget_tv)
	public void gotoForget(View v) {
		finish();
		// Hands the number typed so far, which may be empty, to the reset screen under
		// "input_mobile".
		startActivity(NewPasswordActivity.class, "input_mobile", phone_et
				.getText().toString());
	}

	@OnClick(R.id.login_bt)
	private void doLogin(View v) {
		// The checks run in order and only the first failure shows a toast and takes focus: an
		// empty number, then a number rejected by VerifyUtils.isMobile, then an empty password.
		if (phone_et.length() == 0) {
			showToast("请输入手机号");
			phone_et.requestFocus();
		} else if (!VerifyUtils.isMobile(phone_et.getText().toString())) {
			showToast("请输入正确的手机号");
			phone_et.requestFocus();
			phone_et.setSelection(phone_et.length());
		} else if (password_et.length() == 0) {
			showToast("请输入密码");
			password_et.requestFocus();
		} else {
			// The auto-login flag is stored before the request is sent, so it stays set even when
			// the login then fails.
			SharedPrefUtils.saveBoolean("user_auto_login", true);
			// The button is disabled and relabelled so repeat taps cannot send a second request;
			// onCallBack restores it.
			login_bt.setClickable(false);
			login_bt.setText("登录中...");
			RequestParams rp = new RequestParams();
			rp.addBodyParameter("name", phone_et.getText().toString());
			rp.addBodyParameter("password", password_et.getText().toString());
			HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/user/quickLogin", rp,
					new HttpUtils.RequestCallback() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// A response that does not parse into a User goes to onFailure with
							// catched false, which shows the wrong-credentials toast.
							User info = JsonUtils.toObject(response.result,
									User.class);
							if (info != null) {
								DataHolder.getInstance().setUser(info);
								// The password is kept only for a member who ticked "remember"
								SharedPrefUtils.saveString("password", remember_cb.isChecked()
										? password_et.getText().toString() : "");
								Log.i("test", "进入设值");
								// These preference values are what onCreate reads on the next
								// launch to refill the form.
								SharedPrefUtils.saveBoolean("user_remember",
										remember_cb.isChecked());

								SharedPrefUtils.saveObject("user_info", info);
								// The flag and the "user_login" event let other screens see that
								// the signed-in user changed.
								DataHolder.getInstance().isUserLoginChanged = true;
								EventBus.getDefault().post("user_login");
								Intent intent = new Intent(LoginActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
							} else {
								onFailure("", false);
							}
						}

						@Override
						public void onFailure(String msg, boolean catched) {
							// When catched is true this callback shows nothing.
							if (!catched) {
								showToast("用户名或密码错误");
							}
						}

						@Override
						public void onCallBack() {
							login_bt.setClickable(true);
							login_bt.setText("立即登录");
						}
					});
		}

	}

}
