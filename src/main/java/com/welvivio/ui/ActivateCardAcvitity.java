package com.welvivio.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 激活卡: activates a card by its number; the card then shows among the member's coupons
 * (WalletAcvitity, and YouhuiAcvitity while paying a package).
 */
public class ActivateCardAcvitity extends BaseActivity {

	@ViewInject(R.id.card_et)
	EditText card_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_card);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.activate_bt)
	public void activate(View v) {
		String cardId = card_et.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.addBodyParameter("cardId", cardId);
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/activateCard/activate", params, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				showToast("激活成功");
				startActivity(WalletAcvitity.class);
				finish();
			}

			@Override
			public void onFailure(String error, boolean msg) {
				// The server's message says why (an unknown or an already activated number).
				Object message = TextUtils.isEmpty(error) ? null : JsonUtils.getJsonValue(error, "message");
				showToast(message == null ? "激活失败，请重试" : message.toString());
			}
		});
	}
}
