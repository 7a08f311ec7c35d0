/*
 * Lets a user reset a forgotten password by phone: it requests an SMS code, then submits the
 * phone, new password and code, and after a successful reset logs in straight away with the new
 * password. The code request and the submit share the phone field and a 30-second countdown that
 * keeps the code button locked. After the reset, a quick-login request stores the returned user in
 * DataHolder and preferences and posts "user_login" on EventBus; if that login fails the screen
 * just closes. Leaving by the back button or the go-to-login button opens LoginActivity.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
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
import com.welvivio.widget.LoadingDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class NewPasswordActivity extends BaseActivity {

    @ViewInject(R.id.phone_et)
    EditText phone_et;
    @ViewInject(R.id.code_bt)
    TextView code_bt;
    @ViewInject(R.id.code_et)
    EditText code_et;
    @ViewInject(R.id.password_et)
    EditText password_et;
    @ViewInject(R.id.password2_et)
    EditText password2_et;

    /**
     * Set from the "uid" field of the SMS response; stays as it was if that response cannot be
     * parsed.
     */
    String uid;

    /**
     * Created on the first submit and reused by later submits and by the follow-up login request.
     */
    LoadingDialog mLoadingDialog;
    CountDownTimer mCountDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        // Optional phone number from the caller; when present it is prefilled with the cursor
        // placed at the end.
        String mobile = getIntent().getStringExtra("input_mobile");
        if(mobile != null){
            phone_et.setText(mobile);
            phone_et.requestFocus();
            phone_et.setSelection(phone_et.length());
        }

        // Runs 30000 ms with 1000 ms ticks; integer division means 12,400 ms left shows as 12秒.
        // The button is unlocked only in onFinish or by a failed code request.
        mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                code_bt.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                code_bt.setEnabled(true);
                code_bt.setText("重新获取");
            }
        };
    }

    // Title Bar

    @OnClick(R.id.back_button)
    private void back(View v) {
        onBackPressed();
    }

    @OnClick(R.id.gotologin_bt)
    private void gotoLogin(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        // Both title-bar actions route through here, so either one closes this screen and opens
        // LoginActivity.
        startActivity(LoginActivity.class);
    }


    /**
     * 获取验证码
     */
    @OnClick(R.id.code_bt)
    private void getCode(View v) {


        // Empty input is checked before the format check; each failure shows a toast, focuses the
        // field with the cursor at the end, and sends nothing.
        if (phone_et.length() == 0) {
            showToast("请输入手机号码");
            phone_et.requestFocus();
            phone_et.setSelection(phone_et.length());
            return;
        }

        if (!VerifyUtils.isMobile(phone_et.getText().toString())) {
            showToast("请输入11位手机号码");
            phone_et.requestFocus();
            phone_et.setSelection(phone_et.length());
            return;
        }

        RequestParams params = new RequestParams();
        // "actionKbn" set to "forget" tells the SMS endpoint that this code is for a password
        // reset.
        params.addBodyParameter("reguid", phone_et.getText().toString());
        params.addBodyParameter("actionKbn", "forget");
        HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/app/user/sms", params, new HttpUtils.RequestCallback() {
            @Override
            public void onStart() {
                super.onStart();

                // Locking the button as soon as the request starts stops repeated taps from
                // sending more requests.
                code_bt.setEnabled(false);
                code_bt.setText("正在获取...");

            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {

                try {
                    JSONObject jo = new JSONObject(response.result);
                    // A parse failure is only printed; the toast and the countdown still run.
                    uid = jo.getString("uid");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showToast("验证码短信已发送");
                // Cancelling before starting restarts the countdown from 30 s if one is already
                // running.
                mCountDownTimer.cancel();
                mCountDownTimer.start();

            }

            @Override
            public void onFailure(String error, boolean catched) {
                // The toast is shown only for errors that are not catched. In either case the
                // countdown stops and the button is unlocked for a retry.
                if (!catched)
                    showToast("获取验证码失败，请重新获取");

                mCountDownTimer.cancel();

                code_bt.setEnabled(true);
                code_bt.setText("重新获取");

            }


        });

    }

    /**
     * 提交
     */

    @OnClick(R.id.submit_bt)
    private void doSubimt(View v) {
        // Checks run in field order: phone present and valid, code present, password present and
        // accepted by isPassword, confirmation present and equal. The first check that fails stops
        // the submit.
        if (phone_et.length() == 0) {
            showToast("请输入手机号码");
            phone_et.requestFocus();
            phone_et.setSelection(phone_et.length());
            return;
        }

        if (!VerifyUtils.isMobile(phone_et.getText().toString())) {
            showToast("请输入11位手机号码");
            phone_et.requestFocus();
            phone_et.setSelection(phone_et.length());
            return;
        }

        if (code_et.length() == 0) {
            showToast("请输入验证码");
            code_et.requestFocus();
            code_et.setSelection(code_et.length());
            return;
        }

        if (password_et.length() == 0) {
            showToast("请输入密码");
            password_et.requestFocus();
            password_et.setSelection(password_et.length());
            return;
        }

        if (!VerifyUtils.isPassword(password_et.getText().toString())) {
            showToast("密码为6-20个字符，并且同时包含数字和字母");
            password_et.requestFocus();
            password_et.setSelection(password_et.length());
            return;
        }

        if (password2_et.length() == 0) {
            showToast("请确认密码");
            password2_et.requestFocus();
            password2_et.setSelection(password2_et.length());
            return;
        }

        // An exact string comparison, so case and spaces must match.
        if (!password_et.getText().toString().equals(password2_et.getText().toString())) {
            showToast("两次密码输入不一致");
            password2_et.requestFocus();
            password2_et.setSelection(password2_et.length());
            return;
        }

        mCountDownTimer.cancel();


        RequestParams params = new RequestParams();
        // The reset endpoint takes the phone as "id", while the later quick login sends it as
        // "name".
        params.addBodyParameter("id", phone_et.getText().toString());
        params.addBodyParameter("password", password_et.getText().toString());
        params.addBodyParameter("code", code_et.getText().toString());

        HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/app/user/forget", params, new HttpUtils.RequestCallback() {

            @Override
            public void onStart() {
                if (mLoadingDialog == null)
                    mLoadingDialog = new LoadingDialog(NewPasswordActivity.this, "正在提交...");
                mLoadingDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                showToast("修改密码成功");

                // The new password is saved before the login attempt, so it stays stored even if
                // that login fails.
                SharedPrefUtils.saveString("password", password_et.getText().toString());

                RequestParams params = new RequestParams();
                params.addBodyParameter("name", phone_et.getText().toString());
                params.addBodyParameter("password", password_et.getText().toString());
                // No onStart here, so the dialog opened for the reset stays up until this request
                // ends.
                HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/user/quickLogin", params, new HttpUtils.RequestCallback() {


                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        mLoadingDialog.dismiss();

                        // The deserialized user goes to DataHolder and is also saved as
                        // "user_info", with the remember flag set.
                        User user = JsonUtils.toObject(response.result, User.class);
                        DataHolder.getInstance().setUser(user);

                        SharedPrefUtils.saveBoolean("user_remember", true);
                        SharedPrefUtils.saveObject("user_info", user);

                        // The flag and the "user_login" event let other screens see that the login
                        // state changed.
                        DataHolder.getInstance().isUserLoginChanged = true;
                        EventBus.getDefault().post("user_login");

                        // Calls finish() directly rather than onBackPressed, so LoginActivity is
                        // not opened.
                        NewPasswordActivity.this.finish();

                    }

                    @Override
                    public void onFailure(String error, boolean catched) {
                        // The password is changed; the member logs in on the login screen
                        mLoadingDialog.dismiss();
                        NewPasswordActivity.this.finish();
                    }

                });


            }


            @Override
            public void onFailure(String error, boolean catched) {

                // The screen stays open with the dialog dismissed so the user can retry. The
                // countdown was already cancelled before sending.
                if (!catched)
                    showToast("修改密码失败，请重试");

                mLoadingDialog.dismiss();

            }

        });

    }


}
