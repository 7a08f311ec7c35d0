/*
 * Splash screen that sends a silent quick-login request and then moves on to MainActivity.
 * autoLogin runs asynchronously, and its callback stores the returned user in DataHolder only if
 * no login has happened yet. Navigation is queued through BaseActivity's two-argument
 * runOnUiThread with 3000, independent of whether the login has finished.
 */
package com.welvivio.ui;

import android.os.Bundle;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;

public class StartAcvitity extends BaseActivity {

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_start);
  //静默 自动登录
  autoLogin();
  runOnUiThread(new Runnable() {
   @Override
   public void run() {
    // If the activity is already finishing, MainActivity is not started a second time.
    if (isFinishing()){
     return;
    }
    SharedPrefUtils.getBoolean("is_fisrt_launch",true);
    startActivity(MainActivity.class);
    finish();
   }
  },3000);

 }
 
    private void autoLogin(){
        String account = "";
        User user = SharedPrefUtils.getObject("user_info",User.class);
        if (user != null){
         boolean autoLogin = SharedPrefUtils.getBoolean("user_auto_login", true);
         // The saved user's id is sent only when auto-login is enabled (it defaults to true);
         // otherwise the name is left empty. The saved password is sent in either case.
         account = autoLogin ? user.id : "";
        }
        String password = SharedPrefUtils.getString("password", "");
          RequestParams params = new RequestParams();
          params.addBodyParameter("name", account);
          params.addBodyParameter("password", password);
          HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/user/quickLogin", params,
            new HttpUtils.RequestCallback() {

              @Override
              public void onSuccess(ResponseInfo<String> response) {
               // 之前已经登录过 就不处理
               if (DataHolder.getInstance().isLogin()) {
                 return;
               }
               User user = JsonUtils.toObject(response.result, User.class);
               // If the response cannot be parsed into a user, DataHolder is left unchanged.
               if (user != null) {
                DataHolder.getInstance().setUser(user);
               }
              }
            });
    }
}
