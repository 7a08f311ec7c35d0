package io.dcloud.uniplugin;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 原生页面 of BTModule.gotoNativePage (request code 1000): a plain page whose back button returns to
 * the caller with no data.
 */
public class NativePageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_page);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
