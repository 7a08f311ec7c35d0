/*
 * Gathers the fields of an invoice request and posts them for one order. The type, the content and
 * the address come back from picker screens through onActivityResult, which tells them apart by
 * request code: 0 and 1 for the two TypeTableAcvitity lists, anything else for the address. The
 * whole returned address Intent is kept and read again, extra by extra, when fapiaoSure builds the
 * JSON. The request body nests uid, orderId and a data object holding the title, type, content and
 * address. A successful reply returns the new invoice id to the caller and closes the screen,
 * while a failure only shows a toast so the form can be sent again.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请发票 (request code 5555, with "amount" and "orderid"): the title, the type and content picked in
 * TypeTableAcvitity (request codes 0 and 1) and the mailing address picked in AddressAcvitity, sent to
 * /invoice/apply; RESULT_OK carries the new invoice's id as "invoceid".
 */
public class FapiaoAcvitity extends BaseActivity {
	/**
	 * Read from the "orderid" extra and sent as orderId.
	 */
	String orderid;
	@ViewInject(R.id.fapiao_amount)
	TextView fapiao_amount;
	@ViewInject(R.id.fapiao_tatou)
	TextView fapiao_tatou;
	@ViewInject(R.id.fapiao_type)
	TextView fapiao_type;
	@ViewInject(R.id.fapiao_content)
	TextView fapiao_content;
	@ViewInject(R.id.fapiao_re_add)
	TextView fapiao_re_add;
	@ViewInject(R.id.fapiao_re_num)
	TextView fapiao_re_num;
	@ViewInject(R.id.fapiao_reciever)
	TextView fapiao_reciever;
	@ViewInject(R.id.fapiao_phone)
	TextView fapiao_phone;

	/**
	 * Both ids stay null until a picker returns; org.json's put drops a key whose value is null,
	 * so an unpicked field is left out of the request.
	 */
	String fapiao_type_id;
	String fapiao_content_id;
	/**
	 * Starts as an empty Intent, so before an address is picked every getStringExtra returns null
	 * instead of failing on a missing Intent.
	 */
	Intent address = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fapiao);
		orderid = getIntent().getStringExtra("orderid");
		fapiao_amount.setText("发票金额：" + getIntent().getStringExtra("amount"));
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.fapiao_type)
	public void pickType(View v) {
		startActivityForResult(new Intent(this, TypeTableAcvitity.class).putExtra("type", 0), 0);
	}

	@OnClick(R.id.fapiao_content)
	public void pickContent(View v) {
		startActivityForResult(new Intent(this, TypeTableAcvitity.class).putExtra("type", 1), 1);
	}

	@OnClick(R.id.fapiao_address)
	public void pickAddress(View v) {
		startActivityForResult(new Intent(this, AddressAcvitity.class).putExtra("pick", true), 2);
	}

	/** {name, id} of the address's province, city or town. */
	private JSONObject area(String level) throws JSONException {
		// The id extra is the level name plus "_id", e.g. "city" is read together with "city_id".
		return new JSONObject().put("name", address.getStringExtra(level)).put("id", address.getStringExtra(level + "_id"));
	}

	@OnClick(R.id.fapiao_sure)
	public void fapiaoSure(View view) {
		RequestParams params = new RequestParams();
		try {
			JSONObject data = new JSONObject();
			data.put("customerType", "CT0002");// 客户类型
			data.put("invoiceName", fapiao_tatou.getText().toString());// 发票名称
			data.put("invoiceType", fapiao_type_id);// 发票类型编码
			data.put("invoiceContent", fapiao_content_id);// 发票内容
			// The address object copies the picked address's extras: the postcode from "code", the
			// recipient from "receiver" and the phone from "mobile".
			data.put("address", new JSONObject().put("postcode", address.getStringExtra("code"))
					.put("recipient", address.getStringExtra("receiver")).put("recipientTel", address.getStringExtra("mobile"))
					.put("streets", address.getStringExtra("streets")).put("town", area("town"))
					.put("province", area("province")).put("city", area("city")));
			JSONObject jsonObject = new JSONObject().put("uid", DataHolder.getInstance().getUser()._id)
					.put("orderId", orderid).put("data", data);
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The request is sent even if building the body above threw, since the exception is only
		// printed.
		HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + "/invoice/apply", params, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// The new invoice's id is read from the reply's "_id" and returned under
				// "invoceid".
				setResult(RESULT_OK, new Intent().putExtra("invoceid",
						String.valueOf(JsonUtils.getJsonValue(response.result, "_id"))));
				finish();
			}

			@Override
			public void onFailure(String error, boolean isCached) {
				showToast("提交失败，请重试");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the earlier choice and its text unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				fapiao_type_id = data.getStringExtra("categoryId");
				fapiao_type.setText(data.getStringExtra("name"));
			} else if (requestCode == 1) {
				fapiao_content_id = data.getStringExtra("categoryId");
				fapiao_content.setText(data.getStringExtra("name"));
			} else {
				// Kept whole so fapiaoSure and area() can read every address extra later.
				address = data;
				fapiao_re_add.setText("收货地址:" + data.getStringExtra("province") + data.getStringExtra("city")
						+ data.getStringExtra("town") + data.getStringExtra("streets"));
				fapiao_re_num.setText("邮政编码:" + data.getStringExtra("code"));
				fapiao_reciever.setText("收货人:" + data.getStringExtra("receiver"));
				fapiao_phone.setText("手机:" + data.getStringExtra("mobile"));
			}
		}
	}
}
