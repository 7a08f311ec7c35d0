/*
 * Shows the page named by the "web_url" extra in a WebView, with a progress bar and a title bar.
 * The title comes from the "web_title" extra when one is given, otherwise from the loaded page's
 * own title. Link clicks are loaded in the same WebView, and the WebView is stopped and destroyed
 * when the activity is.
 */
package com.welvivio.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.DeviceUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
	
	@ViewInject(R.id.title_tv)
	TextView title_tv;
	
	@ViewInject(R.id.progress_pb)
	ProgressBar progress_pb;
	
	@ViewInject(R.id.web_wv)
	WebView web_wv;
	
	String url;
	String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		web_wv.getSettings().setJavaScriptEnabled(true);  
		web_wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		web_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		web_wv.setHorizontalScrollBarEnabled(false);//水平不显示小方块  
		web_wv.setVerticalScrollbarOverlay(true);    
		web_wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY ); 
		web_wv.setWebChromeClient(new WCClient());
		web_wv.setWebViewClient(new WVClient());
		web_wv.requestFocus();
		
		url = getIntent().getStringExtra("web_url");
		// Without this extra mTitle stays null, which lets onReceivedTitle fill the title from the
		// page.
		if(getIntent().hasExtra("web_title")){
			mTitle = getIntent().getStringExtra("web_title");
			title_tv.setText(mTitle);
		}
		// With no network nothing is loaded and only the toast is shown; the page is not retried
		// later.
		if(DeviceUtils.isNetworkAvailable(this)) web_wv.loadUrl(url);
		else showToast("加载页面失败，请稍后再试");
		
		web_wv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling never runs.
				return true;
			}
		});
		
	}
	
	@OnClick(R.id.back_tv)
	public void back(View v){
		onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping and clearing history before destroy() makes sure no load is still running when
		// the WebView is released.
		web_wv.stopLoading();
		web_wv.clearHistory();
		web_wv.destroy();
	}
	
	class WCClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progress_pb.setProgress(newProgress);
			// Hidden at 100; onPageStarted makes it visible again for the next navigation.
			if(newProgress==100) progress_pb.setVisibility(View.GONE);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// An explicit title from the intent always wins over the page's title.
			if(TextUtils.isEmpty(mTitle)) title_tv.setText(title);
		}
		
	}
	
	class WVClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progress_pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress_pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showToast("加载页面失败，请稍后再试");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every navigation inside this WebView
			// instead of handing it to another app.
			web_wv.loadUrl(url);
			return true;
		}
	}

}
