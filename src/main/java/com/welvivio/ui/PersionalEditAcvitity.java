/*
 * Edits the signed-in user's name and title and, optionally, the password. initViews fills the
 * form from the user cached in shared preferences, and the bottom dialog sets sex. submit checks
 * the password fields only when a new password is typed, then PUTs the form. On success it stores
 * the returned user in DataHolder and preferences before closing.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.entity.UserInfo;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.util.VerifyUtils;
import com.welvivio.widget.BottomDialog;
import com.welvivio.widget.LoadingDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 个人信息编辑
 * 
 * 
 */
public class PersionalEditAcvitity extends BaseActivity {

	@ViewInject(R.id.name_et)
	EditText name_et;
	@ViewInject(R.id.sex_tv)
	TextView sex_tv;
	@ViewInject(R.id.old_et)
	EditText old_et;
	@ViewInject(R.id.new_et)
	EditText new_et;
	@ViewInject(R.id.new2_et)
	EditText new2_et;
	BottomDialog dialog;
	LoadingDialog loadingDialog;
	/**
	 * 1 for the male title and 0 for the female one; stays 1 when no stored value can be parsed.
	 */
	int sex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persional_edit);
		initViews();
	}

	private void initViews() {
		User user = SharedPrefUtils.getObject("user_info", User.class);
		if (user != null) {
			name_et.setText(user.name);
			name_et.setSelection(name_et.length());
			UserInfo extend = user.extend;
			try {
				if (extend != null) {
					// A missing or non-numeric stored sex throws and is swallowed, leaving sex at
					// 1 and the label as laid out.
					sex = Integer.valueOf(user.extend.sex);
					sex_tv.setText("称呼：" + (sex == 1?"先生":"女士"));
				}
			} catch (Exception e) { 
			}
		} 
	}

	@OnClick(R.id.back_btn)
	private void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.sex_rl)
	private void selectSex(View v) {
		// Built once and reused, with the listener attached only at creation.
		if (dialog == null) {
			dialog = new BottomDialog(PersionalEditAcvitity.this, new String[] {
					"先生", "女士" });
			dialog.setOnClickListener(new BottomDialog.OnClickListener() {

				@Override
				public void onClick(BottomDialog dialog, int index, Object obj) {
					// Dialog index 0 maps to 1 and every other index maps to 0.
					sex = index ==0?1:0;
					sex_tv.setText("称呼：" + (sex == 1?"先生":"女士"));
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	@OnClick(R.id.submit_btn)
	private void submit(View v) {

		// An empty new password skips all checks and the update sends only name and sex; otherwise
		// the checks run in order: old, confirmation, match, format.
		if (new_et.length() != 0) {
			if (old_et.length() == 0) {
				showToast("请输入原始密码");
				old_et.requestFocus();
				return;
			}
			if (new2_et.length() == 0) {
				showToast("请确认密码");
				new2_et.requestFocus();
				return;
			}
			if (!(new2_et.getText().toString().equals(new_et.getText().toString()))) {
				showToast("两次密码输入不一致");
				new2_et.requestFocus();
				return;
			}
			if (!VerifyUtils.isPassword(new_et.getText().toString())) {
				showToast("6-20个字符，并且同时包含数字和字母");
				new_et.requestFocus();
				// The confirmation already matched the new password, so its length equals new_et's
				// and the cursor lands at the end.
				new_et.setSelection(new2_et.length());
				return;
			}
		}

		RequestParams params = new RequestParams();
		// Requires a user in DataHolder; the id comes from there, not from the cached copy shown
		// in the form.
		params.addBodyParameter("uid", DataHolder.getInstance().getUser()._id);
		params.addBodyParameter("name", name_et.getText().toString());
		params.addBodyParameter("sex", String.valueOf(sex));
		if(new_et.length() != 0){
			params.addBodyParameter("password", new_et.getText().toString());
			params.addBodyParameter("original", old_et.getText().toString());
		}

		HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/app/user/update", params,
				new HttpUtils.RequestCallback() {
					@Override
					public void onStart() {
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(PersionalEditAcvitity.this,"正在提交...");
						}
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						User user = JsonUtils.toObject(response.result, User.class);
						if (user != null) {
							DataHolder.getInstance().setUser(user);
							SharedPrefUtils.saveObject("user_info", user);
						}
						showToast("信息更新成功");
						if(new_et.length() != 0){
							// The new password is stored only when remember is on; otherwise an
							// empty string replaces the stored one.
							SharedPrefUtils.saveString("password", SharedPrefUtils.getBoolean("user_remember", false)
									? new_et.getText().toString() : "");
						}
						finish();
					}

					@Override
					public void onFailure(String error, boolean catched) {
						if (!catched)
							showToast("信息更新失败，请重试");
					}

					@Override
					public void onCallBack() {
						// Relies on onStart having created loadingDialog before this runs.
						loadingDialog.dismiss();
					}
				});
	}
}
