/*
 * Searches companies by name. The keyword, the API key and an optional province code form a GET
 * URL on the company-information root, and each element of data.Result becomes a two-line row.
 * Picking a province through ProvinceSelectActivity (request code 1) only sets the filter for the
 * next search; it does not rerun the current one. Each search first empties the list and shows the
 * loading view, which afterwards shows either the no-results or the failure message.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.YJProvince;
import com.welvivio.util.HttpUtils;
import com.welvivio.widget.LoadingEmptyView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业查询: the companies whose names hold the keyword, from the company-information API, in all
 * provinces or in the one picked in ProvinceSelectActivity.
 */
public class CompanySearchAcvitity extends BaseActivity {

	@ViewInject(R.id.keyword_et)
	EditText keyword_et;
	@ViewInject(R.id.province_tv)
	TextView province_tv;
	@ViewInject(R.id.company_lv)
	ListView company_lv;
	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;
	/** null for all provinces */
	YJProvince province;
	/**
	 * Backing list shared with the adapter. search clears it, and the response fills it before
	 * notifyDataSetChanged.
	 */
	final List<JSONObject> companies = new ArrayList<JSONObject>();
	ArrayAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_search);
		// Hidden until the first search.
		loading_empty_v.setVisibility(View.GONE);
		// simple_list_item_2 has two text views. The override puts the company name in text1 and
		// the legal representative, founding date and status in text2, replacing the JSONObject
		// string the base adapter would write.
		adapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, companies) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				JSONObject c = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(c.optString("Name"));
				((TextView) v.findViewById(android.R.id.text2)).setText("法定代表人：" + c.optString("OperName")
						+ "  成立日期：" + c.optString("StartDate") + "  " + c.optString("Status"));
				return v;
			}
		};
		company_lv.setAdapter(adapter);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.province_tv)
	public void selectProvince(View v) {
		startActivityForResult(new Intent(this, ProvinceSelectActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a province picker result that carries data is used; a cancel keeps the previous
		// filter.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// The key provice_selected must match the key the picker uses when it returns the
			// province.
			province = (YJProvince) data.getSerializableExtra("provice_selected");
			province_tv.setText(province.ProvinceName);
		}
	}

	@OnClick(R.id.search_tv)
	public void search(View v) {
		String keyword = keyword_et.getText().toString().trim();
		// Empty or whitespace-only input is rejected before any request is sent.
		if (keyword.length() == 0) {
			showToast("请输入企业名称");
			return;
		}
		String url;
		try {
			// For example, keyword ab with province code XX gives
			// /eciv2/search?key=<key>&dtype=json&keyword=ab&provinceCode=XX. Only the keyword is
			// URL-encoded (UTF-8); the code is appended as it is.
			url = AppConfig.URL_YJ_ROOT + "/eciv2/search?key=" + AppConfig.KEY_YJ + "&dtype=json&keyword="
					+ URLEncoder.encode(keyword, "UTF-8") + (province == null ? "" : "&provinceCode=" + province.Code);
		} catch (Exception e) {
			// If encoding throws, nothing is sent and the previous results stay on screen.
			return;
		}
		// Old rows are cleared before the request, so earlier results are not shown during
		// loading.
		companies.clear();
		adapter.notifyDataSetChanged();
		loading_empty_v.setVisibility(View.VISIBLE);
		loading_empty_v.setParams(true, "正在查询...");
		// Sends through the shared xUtils client directly, with an xUtils RequestCallBack instead
		// of HttpUtils.RequestCallback.
		HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// Expects {data: {Result: [...]}}. Any other shape throws and is reported the
					// same way as a failed request.
					JSONArray result = new JSONObject(responseInfo.result).getJSONObject("data").getJSONArray("Result");
					for (int i = 0; i < result.length(); i++) {
						companies.add(result.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
					// The no-results text is set first, but the view stays visible only when no
					// company was found.
					loading_empty_v.setParams(false, "没有找到相关企业");
					loading_empty_v.setVisibility(companies.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					// Parse errors share the failure path. The null arguments are never read
					// there.
					onFailure(null, null);
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// The loading view stays visible and switches to the retry message.
				loading_empty_v.setParams(false, "查询失败，请重试");
			}
		});
	}
}
