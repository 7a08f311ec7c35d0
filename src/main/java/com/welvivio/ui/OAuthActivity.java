/*
 * Shows an OAuth2 authorization page in a WebView and turns the redirect into an access token.
 * onCreate loads the authorize URL, and the WebViewClient checks each navigation. When the
 * redirect carrying a code arrives, the code is sent to the app server's getTokenByCode endpoint.
 * A successful reply puts "access_token" into the launching intent as "token" and returns it with
 * RESULT_OK. Any other URL is loaded in the same WebView.
 */
package com.welvivio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.util.HttpUtils;
import com.lidroid.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthActivity extends Activity {

    protected static OAuthActivity oauthActivity;

    protected TextView titleView;

    protected WebView oauthWebView;


    /**
     * Only clears the static oauthActivity reference.
     */
    public static void postLogin(Intent callbackIntent) {
        oauthActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_webview_layout);
        initViews();
        oauthWebView.loadUrl(AppConfig.URL_CUNNAR + "/opencloud/api/oauth2/authorize?app_key=YOUR_APP_KEY&redirect_uri=https%3A%2F%2Fwww.app-host.example%2Fcunnarresponse");

    }

    private void initViews() {

        oauthWebView = (WebView)findViewById(R.id.oauth_webview);
        // The authorization page runs its own scripts, so JavaScript must be on.
        oauthWebView.getSettings().setJavaScriptEnabled(true);
        oauthWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle a null URL by itself.
                if (url == null) return false;

                // The redirect carries the authorization code, which is exchanged for a token
                if (url.startsWith("https://www.app-host.example/cunnarresponse?code")) {

                    // The code is everything after the fixed prefix, so a redirect ending in
                    // ?code=abc123 yields abc123.
                    final String code = url.substring("https://www.app-host.example/cunnarresponse?code=".length());

                    HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/cunnar/getTokenByCode?code=" + code, new HttpUtils.RequestCallback() {



                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response.result);

                                String token = jsonObject.getString("access_token");
                                // The launching intent is reused as the result intent that carries
                                // the token back.
                                getIntent().putExtra("token", token);
                                setResult(RESULT_OK, getIntent());
                                finish();

                            } catch (JSONException e) {
                                // A reply without "access_token" is only printed, and the activity
                                // stays open.
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(String error, boolean catched) {

                        }

                        @Override
                        public void onCallBack() {

                        }

                    });

                } else {
                    view.loadUrl(url);
                }
                // Returning true for every non-null URL means this client performs each load
                // itself.
                return true;
            }


        });

    }



}
