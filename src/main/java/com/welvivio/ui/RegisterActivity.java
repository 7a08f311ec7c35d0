/*
 * Sign-up screen: the member asks for an SMS code for a phone number, enters the code and a
 * password twice, accepts the rules and submits. A 30-second CountDownTimer is shared by the code
 * request and the submit, and keeps the code button disabled while it counts. When registration
 * succeeds, the screen logs in at once with the same phone and password. If that login succeeds,
 * the user is stored and the success screen opens with the registration reply.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	@ViewInject(R.id.phone_et)
	EditText phone_et;
	
	@ViewInject(R.id.code_et)
	EditText code_et;
	
	@ViewInject(R.id.code_bt)
	TextView code_bt;
	
	@ViewInject(R.id.password_et)
	EditText password_et;
	
	@ViewInject(R.id.password2_et)
	EditText password2_et;
	
	@ViewInject(R.id.read_cb)
	CheckBox read_cb;
	
	@ViewInject(R.id.register_bt)
	Button register_bt;
	
	/**
	 * Created in onCreate, so the click handlers depend on onCreate having run. It restarts on
	 * each SMS success and is cancelled on SMS failure and on submit.
	 */
	CountDownTimer mCountDownTimer;
	/**
	 * Taken from the uid field of the SMS reply, and left unchanged if the reply lacks that field.
	 */
	String uid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register);
		// Puts the cursor after any text already in the phone field. The injected views are used
		// right after setContentView, so they must be bound by then.
		phone_et.setSelection(phone_et.length());
		
		mCountDownTimer=new CountDownTimer(30000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division shows whole seconds, e.g. 15400 ms left shows 15秒.
				code_bt.setText(millisUntilFinished/1000 + "秒");
			}
			
			@Override
			public void onFinish() {
				// The code button is disabled in the request's onStart. Only the end of the
				// countdown, or an SMS failure, enables it again.
				code_bt.setEnabled(true);
				code_bt.setText("重新获取");
			}
		};
	}
	
	@OnClick(R.id.back_iv)
	private void back(View v){
		finish();
	}
	
	@OnClick(R.id.gotoLogin_tv)
	private void gotoLogin(View v){
		finish();
		startActivity(LoginActivity.class);
	}
	
	@Override
	public void onBackPressed() {
		// Closes the screen directly, as the back icon does.
		finish();
	}
	
	@OnClick(R.id.code_bt)
	private void getCode(View v){
		// Both checks return before any request is sent, focusing the phone field with the cursor
		// at its end.
		if(phone_et.length()==0){
			showToast("请输入手机号码");
			phone_et.requestFocus();
			phone_et.setSelection(phone_et.length());
			return;
		}
		if(!VerifyUtils.isMobile(phone_et.getText().toString())){
			showToast("请输入11位手机号码");
			phone_et.requestFocus();
			phone_et.setSelection(phone_et.length());
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("reguid", phone_et.getText().toString());
		params.addBodyParameter("actionKbn", "reg");
		// code_bt is disabled from onStart onward, so it cannot be tapped again while a request is
		// running or the countdown is going.
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS+"/app/user/sms", params, new HttpUtils.RequestCallback() {
			@Override
			public void onStart() {
				super.onStart();
				code_bt.setEnabled(false);
				code_bt.setText("正在获取...");
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// A reply that is not JSON or lacks uid is only printed; the toast and the
				// countdown below still run.
				try{
					JSONObject jo = new JSONObject(response.result);
					uid = jo.getString("uid");
				}catch(Exception e){
					e.printStackTrace();
				}
				showToast("验证码短信已发送");
				// Cancelling before start makes a running countdown begin again from the full 30
				// seconds.
				mCountDownTimer.cancel();
				mCountDownTimer.start();
			}
			@Override
			public void onFailure(String error, boolean catched) {
				// When catched is true no toast is shown here, but the button is still reset
				// below.
				if(!catched){
				    String msg = null;
					try{
						JSONObject jo = new JSONObject(error);
						// Only a MOBILEERR code uses the server's message. Any other code, or an
						// error body that is not JSON, falls back to the generic text.
						if("MOBILEERR".equals(jo.getString("code"))){
							msg = jo.getString("message");//手机号码错误
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					showToast(TextUtils.isEmpty(msg)?"获取验证码失败，请重新获取":msg);
				}
				// Cancelling skips onFinish, so the button is restored by hand.
				mCountDownTimer.cancel();
				code_bt.setEnabled(true);
				code_bt.setText("重新获取");
			}
		});
	}
	
	@OnClick(R.id.rule_tv)
	private void gotoRule(View v){
		startActivity(WebActivity.class, "web_url", "file:///android_asset/register_rule.html");
	}

	@OnClick(R.id.other_click)
	private void otherClick(View v){
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("https://www.lawhelper.example/site/lawyer/register"));
		startActivity(it);
	}
	
	@OnClick(R.id.register_bt)
	private void doRegister(View v){
		// Checks run in field order and stop at the first failure, focusing that field with the
		// cursor at its end; the agreement box only shows a toast.
		if(phone_et.length()==0){
			showToast("请输入手机号码");
			phone_et.requestFocus();
			phone_et.setSelection(phone_et.length());
			return;
		}
		if(!VerifyUtils.isMobile(phone_et.getText().toString())){
			showToast("请输入11位手机号码");
			phone_et.requestFocus();
			phone_et.setSelection(phone_et.length());
			return;
		}
		if(code_et.length()==0){
			showToast("请输入验证码");
			code_et.requestFocus();
			code_et.setSelection(code_et.length());
			return;
		}
		if(password_et.length()==0){
			showToast("请输入密码");
			password_et.requestFocus();
			password_et.setSelection(password_et.length());
			return;
		}
		if(!VerifyUtils.isPassword(password_et.getText().toString())){
			showToast("密码为包含数字和字母6-20个字符");
			password_et.requestFocus();
			password_et.setSelection(password_et.length());
			return;
		}
		if(password2_et.length()==0){
			showToast("请确认密码");
			password2_et.requestFocus();
			password2_et.setSelection(password2_et.length());
			return;
		}
		if(!password_et.getText().toString().equals(password2_et.getText().toString())){
			showToast("两次密码输入不一致");
			password2_et.requestFocus();
			password2_et.setSelection(password2_et.length());
			return;
		}
		if(!read_cb.isChecked()){
			showToast("请同意《律友用户注册协议》");
			return;
		}
		
		// Stops the code countdown. Because cancel skips onFinish, the code button keeps its
		// current text and enabled state.
		mCountDownTimer.cancel();
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", phone_et.getText().toString());
		params.addBodyParameter("password", password_et.getText().toString());
		params.addBodyParameter("code", code_et.getText().toString());
		// The phone number is sent as id, together with the SMS code and the password.
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS+"/app/user/reg", params, new HttpUtils.RequestCallback() {
			@Override
			public void onStart() {
				super.onStart();
				register_bt.setEnabled(false);
				register_bt.setText("正在提交注册信息...");
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {

				// A reply that does not map to a User counts as a failure and goes through the
				// outer onFailure, which enables the button again.
				User user = JsonUtils.toObject(response.result, User.class);
				if (user != null) {
				// Registration succeeded: log in right away with the same credentials
				RequestParams params = new RequestParams();
				params.addBodyParameter("name", phone_et.getText().toString());
				params.addBodyParameter("password", password_et.getText().toString());
				// Login sends the phone number as name. This nested request runs only after the
				// registration reply has produced a User.
				HttpUtils.post(AppConfig.URL_ROOT_HTTPS+"/user/quickLogin", params, new HttpUtils.RequestCallback() {
					
					@Override
					public void onSuccess(ResponseInfo<String> login) {
						User user = JsonUtils.toObject(login.result, User.class);
						// The User from the login reply is kept in memory and saved in preferences
						// along with the password. The flag and the user_login event let other
						// screens react to the new login.
						DataHolder.getInstance().setUser(user);
						SharedPrefUtils.saveObject("user_info", user);
						SharedPrefUtils.saveString("password", password_et.getText().toString());
						DataHolder.getInstance().isUserLoginChanged = true;
						EventBus.getDefault().post("user_login");
						
						register_bt.setEnabled(true);
						register_bt.setText("立即注册");
						// The success screen receives the registration reply as card_info, not the
						// login reply.
						startActivity(RegisterSuccesscvitity.class,"card_info",response.result);
						Log.i("test", "注册页面card_info = " + response.result);
						finish();
					}

					@Override
					public void onFailure(String error, boolean catched) {
						// Registered, but not logged in: the member logs in on the login screen
						if(!catched){
							showToast("注册成功，请登录");
						}
						// The screen closes without restoring the register button, since the
						// activity is finished anyway.
						finish();
					}
				});
				} else {
					// An empty error with catched set to false makes onFailure show the retry
					// toast and reset the button.
					onFailure("", false);
				}
			}
			@Override
			public void onFailure(String error, boolean catched) {
				if(!catched){
					showToast("立即注册失败，请重试");
				}
				register_bt.setEnabled(true);
				register_bt.setText("立即注册");
			}
		});
	}
	
}
