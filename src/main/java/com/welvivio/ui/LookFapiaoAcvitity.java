/*
 * Shows an existing invoice request and lets the user change its type, content and mailing address
 * before applying again. onCreate takes the invoice and order ids from the launching intent, and
 * initInvoice fetches the invoice, filling the views and copying its codes and address into plain
 * fields. Results from other screens arrive in onActivityResult and overwrite those fields.
 * fapiaoSure builds the apply request from whatever the fields hold at tap time, and any still
 * null are left out. A successful apply returns RESULT_OK to the caller and closes the screen.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LookFapiaoAcvitity extends BaseActivity {
	String invoceid;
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
	@ViewInject(R.id.fapiao_address)
	TextView fapiao_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookfapiao);
		// getStringExtra gives null for an extra the caller did not set; invoceid is joined
		// straight into the fetch URL.
		invoceid = getIntent().getStringExtra("invoceid");
		orderid = getIntent().getStringExtra("orderid");
		Log.i("test", "invoceid = " + invoceid);
		initViews();
	}

	private void initViews() {
		initInvoice();
	}

	@OnClick(R.id.btn_back_container)
	public void back(View view) {
		onBackPressed();
	}

	@OnClick(R.id.fapiao_sure)
	public void fapiaoSure(View view) {
		RequestParams params = new RequestParams();
		// The body has the shape {uid, orderId, data:{customerType, invoiceName, invoiceType,
		// invoiceContent, address:{postcode, recipient, recipientTel, streets, town, province,
		// city}}}, where each region is an object of name and id. org.json drops a key whose value
		// is null, so any value not yet loaded or picked is simply absent from the body.
		JSONObject jsonObject = new JSONObject();
		try {
			// 地址
			JSONObject address = new JSONObject();
			address.put("postcode", address_postcode);// 邮政编码
			address.put("recipient", address_name);// 收货人
			address.put("recipientTel", address_mobile);// 手机
			address.put("streets", address_streets);// 街道

			JSONObject town = new JSONObject();
			town.put("name", address_town);
			town.put("id", address_town_id);
			address.put("town", town);

			JSONObject province = new JSONObject();
			province.put("name", address_province);
			province.put("id", address_province_id);
			address.put("province", province);

			JSONObject city = new JSONObject();
			city.put("name", address_city);
			city.put("id", address_city_id);
			address.put("city", city);

			// 订单信息
			jsonObject.put("uid", DataHolder.getInstance().getUser()._id);

			jsonObject.put("orderId", orderid);// 订单ID

			// data
			JSONObject data = new JSONObject();
			data.put("customerType", "CT0002");// 客户类型
			// The title is read from the view, not a field, so it is whatever initInvoice last
			// displayed.
			data.put("invoiceName", fapiao_tatou.getText().toString());// 发票名称
			data.put("invoiceType", fapiao_type_id);// 发票类型编码
			data.put("invoiceContent", fapiao_content_id);// 发票内容

			data.put("address", address);

			jsonObject.put("data", data);

			// The body is sent as a UTF-8 JSON string through postJson.
			StringEntity entity = new StringEntity(jsonObject.toString(),
					"utf-8");
			params.setBodyEntity(entity);

		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + "/invoice/apply",
				params, new HttpUtils.RequestCallback() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Callers waiting for a result get RESULT_OK only after the apply request
						// succeeds.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(String msg, boolean catched) {
						super.onFailure(msg, catched);
					}

				});

	}

	String fapiao_type_id;
	String fapiao_type_name;
	String fapiao_content_id;
	String fapiao_content_name;
	String address_id;
	String address_name;
	String address_city;
	String address_city_id;
	String address_province;
	String address_province_id;
	String address_town;
	String address_town_id;
	String address_mobile;
	String address_streets;
	String address_postcode;
	String amount;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps the loaded values. requestCode 0 sets the type, 1 sets the
		// content, and any other code is read as an address result.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				fapiao_type_id = data.getStringExtra("categoryId");
				fapiao_type_name = data.getStringExtra("name");
				fapiao_type.setText(fapiao_type_name);
			} else if (requestCode == 1) {
				fapiao_content_id = data.getStringExtra("categoryId");
				fapiao_content_name = data.getStringExtra("name");
				fapiao_content.setText(fapiao_content_name);
			} else {
				// Each address extra replaces its field even when absent. In that case the field
				// becomes null and is omitted from the next submit.
				address_id = data.getStringExtra("addid");
				address_name = data.getStringExtra("receiver");
				address_city = data.getStringExtra("city");
				address_city_id = data.getStringExtra("city_id");
				address_province = data.getStringExtra("province");
				address_province_id = data.getStringExtra("province_id");
				address_town = data.getStringExtra("town");
				address_town_id = data.getStringExtra("town_id");
				address_mobile = data.getStringExtra("mobile");
				address_streets = data.getStringExtra("streets");
				address_postcode = data.getStringExtra("code");

				// The summary joins province, city, town and street with no separators, and a null
				// part is shown as the text "null".
				fapiao_re_add.setText("收货地址:" + address_province + address_city
						+ address_town + address_streets);
				fapiao_re_num.setText("邮政编码:" + address_postcode);
				fapiao_reciever.setText("收货人:" + address_name);
				fapiao_phone.setText("手机:" + address_mobile);
			}
		}

	}

	private void initInvoice() {

		// Fetches the single invoice named by the id from the launching intent.
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/invoice/getOne?id="
				+ invoceid, new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				JSONObject json = null;
				try {
					json = new JSONObject(response.result);
					Log.i("test", "json = " + json);
					// getInt fails on a non-numeric amount, and the JSONException then skips every
					// later line of this block.
					fapiao_amount.setText("发票金额："
							+ String.valueOf(json.getInt("amount")));
					fapiao_tatou.setText(json.getString("invoiceName"));

					// invoiceType holds a key into options.category. For invoiceType "A" the label
					// comes from options.category.A.name, and invoiceContent is looked up the same
					// way.
					fapiao_type.setText(json.getJSONObject("options")
							.getJSONObject("category")
							.getJSONObject(json.getString("invoiceType"))
							.getString("name"));
					fapiao_content.setText(json.getJSONObject("options")
							.getJSONObject("category")
							.getJSONObject(json.getString("invoiceContent"))
							.getString("name"));
					fapiao_re_add.setText("收货地址："
							+ json.getJSONObject("address")
									.getJSONObject("province")
									.getString("name")
							+ json.getJSONObject("address").getJSONObject("city")
									.getString("name")
							+ json.getJSONObject("address").getJSONObject("town")
									.getString("name")
							+ json.getJSONObject("address").getString(
									"streets"));
					fapiao_re_num.setText("邮政编码："
							+ json.getJSONObject("address")
									.getString("postcode"));
					fapiao_phone.setText("手机："
							+ json.getJSONObject("address").getString(
									"recipientTel"));
					fapiao_reciever.setText("收货人："
							+ json.getJSONObject("address")
									.getString("recipient"));
					// The loaded invoice is what fapiaoSure sends.
					fapiao_type_id = json.getString("invoiceType");
					fapiao_content_id = json.getString("invoiceContent");
					JSONObject address = json.getJSONObject("address");
					address_name = address.getString("recipient");
					address_mobile = address.getString("recipientTel");
					address_streets = address.getString("streets");
					address_postcode = address.getString("postcode");
					address_province = address.getJSONObject("province").getString("name");
					// Region ids use optString, so a missing id becomes an empty string instead of
					// aborting, unlike the names, which use getString.
					address_province_id = address.getJSONObject("province").optString("id");
					address_city = address.getJSONObject("city").getString("name");
					address_city_id = address.getJSONObject("city").optString("id");
					address_town = address.getJSONObject("town").getString("name");
					address_town_id = address.getJSONObject("town").optString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
	}

}
