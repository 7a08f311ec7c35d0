/*
 * Edits or creates a postal address. When the launching intent carries an address as JSON, its
 * fields fill the form and submitting updates that address by id; without one, addr stays null and
 * submitting adds a new address. The area part is an Address object, taken from the incoming JSON
 * or replaced by the area picker's result. doSubmit validates the form, serializes that object
 * into a hand-built JSON body and sends it. On a successful reply the screen returns RESULT_OK and
 * closes.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.Address;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.VerifyUtils;
import com.welvivio.widget.LoadingDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 新增、修改地址
 */
public class NewAddressAcvitity extends BaseActivity {

	@ViewInject(R.id.address_et)
	EditText address_et;
	@ViewInject(R.id.name_et)
	EditText name_et;
	@ViewInject(R.id.mobile_et)
	EditText mobile_et;
	@ViewInject(R.id.area_tv)
	TextView area_tv;
	@ViewInject(R.id.postcode_et)
	EditText postcode_et;
	@ViewInject(R.id.submit_bt)
	Button submit_bt;

	/**
	 * Non-null means update mode; it also supplies the _id sent with the update.
	 */
	JSONObject addr;// 修改目的地址
	/**
	 * Area chosen so far; submitting stops with a prompt while it is null.
	 */
	Address address;
	/**
	 * Built when the first request starts and reused for later submits.
	 */
	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_address);

		// The phone input class brings up a numeric keypad for the postcode.
		postcode_et.setInputType(InputType.TYPE_CLASS_PHONE);

		initViews();
	}

	private void initViews() {
		try {
			// With no address extra this parse throws into the catch below, so addr stays null and
			// the form stays in add mode with its default button text.
			addr = new JSONObject(getIntent().getStringExtra("address"));
			name_et.setText(addr.optString("postName"));
			mobile_et.setText(addr.optString("mobile"));

			// A missing area key throws here, after name and mobile are already filled; addr is
			// then set but address stays null until an area is picked.
			address = JsonUtils.toObject(addr.getJSONObject("area").toString(), Address.class);

			if (address != null) {
				// Joins the province, city and town names with no separator, skipping any level
				// that is absent.
				String area = (address.province == null ? "" : address.province.name) + (address.city == null ? "" : address.city.name) + (address.town == null ? "" : address.town.name);
				area_tv.setText(area);
				address_et.setText(address.streets);
				postcode_et.setText(address.postcode);
			}
			// Places the cursor at the end of the prefilled name.
			name_et.setSelection(name_et.length());
			submit_bt.setText("确认修改");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 退出
	 * 
	 * @param v
	 */
	@OnClick(R.id.back_iv)
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * 选择地区
	 * 
	 * @param v
	 */
	@OnClick(R.id.ll_item_area)
	public void selectArea(View v) {
		startActivityForResult(new Intent(NewAddressAcvitity.this, AreaSelectActivity.class), 1);
	}

	/**
	 * 提交
	 * 
	 * @param v
	 */
	@OnClick(R.id.submit_bt)
	private void doSubmit(View v) {
		// Checks run in order and only the first failure is reported. Lengths count characters, so
		// a 7-character postcode passes while a 5-character one fails.
		if (name_et.length() == 0) {
			showToast("请输入姓名");
			name_et.requestFocus();
		} else if (mobile_et.length() == 0) {
			showToast("请输入手机号码");
			mobile_et.requestFocus();
		} else if (!VerifyUtils.isMobile(mobile_et.getText().toString())) {
			showToast("请输入正确的手机号码");
			mobile_et.setSelection(mobile_et.length());
			mobile_et.requestFocus();
		} else if (address == null) {
			showToast("请选择地区");
		} else if (address_et.length() == 0) {
			showToast("请输入具体地址");
			address_et.requestFocus();
		} else if (address_et.length() < 5) {
			showToast("输入具体地址不能少于5个字符");
			address_et.requestFocus();
		} else if (postcode_et.length() == 0) {
			showToast("请输入邮政编码");
			postcode_et.requestFocus();
		} else if (postcode_et.length() < 6) {
			showToast("请输入正确的邮政编码，邮政编码为6位数");
			postcode_et.requestFocus();
		} else {
			address.streets = address_et.getText().toString();
			address.postcode = postcode_et.getText().toString();

			GsonBuilder gson = new GsonBuilder();
			// Any field named parent or first, in any class reached from the Address, is left out
			// of the area JSON.
			ExclusionStrategy es = new ExclusionStrategy() {
				public boolean shouldSkipField(FieldAttributes f) {
					return ("parent".equals(f.getName()) || "first".equals(f.getName()));
				}

				public boolean shouldSkipClass(Class<?> clazz) {

					return false;
				}
			};
			gson.setExclusionStrategies(es);

			StringBuilder sb = new StringBuilder();
			// The id fields sent take the cityID values, e.g. a city with cityID 42 is sent with
			// id 42. A level the area lacks (a city without districts) stays out.
			if (address.city != null) address.city.id = address.city.cityID;
			if (address.town != null) address.town.id = address.town.cityID;
			if (address.province != null) address.province.id = address.province.cityID;

			sb.append("{");
			sb.append("\"data\":{\"area\":");
			sb.append(gson.create().toJson(address));
			// The mobile number goes in unescaped after passing isMobile above; the name goes
			// through JSONObject.quote, so quotes or backslashes in it still give valid JSON.
			sb.append(",\"mobile\":\"" + mobile_et.getText().toString() + "\"");
			sb.append(",\"postName\":" + JSONObject.quote(name_et.getText().toString()) + "}");

			// An update body looks like
			// {"data":{"area":{...},"mobile":"...","postName":"..."},"id":"..."}; in add mode the
			// id part is absent.
			if (addr != null) {
				sb.append(",\"id\":\"" + addr.optString("_id") + "\"");
			}
			sb.append("}");

			RequestParams params = new RequestParams();
			try {
				// Encodes the body as UTF-8 so that non-ASCII names and streets survive; if the
				// encoding were refused, the request would go out without this body.
				params.setBodyEntity(new StringEntity(sb.toString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (addr != null) {
				// The JSON content type is set explicitly for the PUT request.
				params.addHeader("Content-Type", "application/json;charset=UTF-8");
				HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/address/update", params, new HttpUtils.RequestCallback() {

					@Override
					public void onStart() {
						// onCallBack dismisses this dialog, so it depends on onStart having
						// created it.
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(NewAddressAcvitity.this, "正在提交...");
						}
						loadingDialog.show();
					}

					@Override
					public void onCallBack() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// This branch runs only with addr set, so the update message is the one
						// shown.
						showToast(addr != null ? "地址修改成功" : "地址新增成功");
						// Tells the calling screen that a change was saved before this screen
						// closes.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(String error, boolean isCached) {
						showToast("提交失败，请重试");
					}
				});
			} else {

				HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + "/address/add", params, new HttpUtils.RequestCallback() {
					@Override
					public void onStart() {
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(NewAddressAcvitity.this, "正在提交...");
						}
						loadingDialog.show();
					}

					@Override
					public void onCallBack() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// addr is null in this branch, so the add message is the one shown.
						showToast(addr != null ? "地址修改成功" : "地址新增成功");
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(String error, boolean isCached) {
						showToast("提交失败，请重试");
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result, whatever its request code, replaces the area. If the extra is missing,
		// address becomes null while the old area text stays, so submitting will ask for an area
		// again.
		if (resultCode == RESULT_OK) {
			address = (Address) data.getSerializableExtra("address_selected");
			if (address != null) {
				String area = (address.province == null ? "" : address.province.name) + (address.city == null ? "" : address.city.name) + (address.town == null ? "" : address.town.name);
				area_tv.setText(area);
			}

		}
	}

}
