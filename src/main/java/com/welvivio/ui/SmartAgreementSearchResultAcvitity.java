/*
 * Fetches categories matching the "search_key" extra from the server and lists their names, and a
 * tap returns the chosen CategorySearch as "cate_selected" with RESULT_OK. initViews sets the
 * adapter and writes a header showing a count of 0. loadData sends the URL-encoded keyword as a
 * GET request, appends the parsed list to dataList, and refreshes the header and ResultAdapter.
 * loadingDialog is created on the first request start and reused after that.
 */
package com.welvivio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.CategorySearch;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.LoadingDialog;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SmartAgreementSearchResultAcvitity extends BaseActivity {

	@ViewInject(R.id.result_header)
	TextView result_header;

	@ViewInject(R.id.result_lv)
	ListView result_lv;

	BaseAdapter adapter;

	List<CategorySearch> dataList = new ArrayList<CategorySearch>();

	LoadingDialog loadingDialog;

	String search_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_search_result);

		initViews();

		loadData();
	}

	@OnClick(R.id.back)
	private void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.date_sort)
	private void gotoSearchResult(View v) {
		// The date_sort button just leaves the screen, the same as back.
		onBackPressed();
	}

	@OnItemClick(R.id.result_lv)
	private void onSelect(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent();
		// The item is read through the list's adapter for the tapped position.
		it.putExtra("cate_selected",
				(CategorySearch) result_lv.getAdapter().getItem(position));
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	private void initViews() {
		adapter = new ResultAdapter();
		result_lv.setAdapter(adapter);
		search_key = getIntent().getStringExtra("search_key");
		// The header is written before any request, so it reads 0 until loadData updates it.
		result_header
				.setText("总共" + dataList.size() + "条 " + search_key + " 相关的内容");
	}

	private void loadData() {
		// 关键字作为查询参数需要编码
		String name;
		try {
			// String.valueOf turns a null key into "null" instead of throwing; URLEncoder encodes
			// spaces as '+', so "lease contract" becomes "lease+contract".
			name = URLEncoder.encode(String.valueOf(search_key), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported on every Java platform, so this fallback is not expected to
			// run.
			name = search_key;
		}
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS
				+ "/category/searchContactByTypeName?name=" + name,
				new HttpUtils.RequestCallback() {

					@Override
					public void onStart() {
						// The dialog is created on first use and reused on later calls.
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(
									SmartAgreementSearchResultAcvitity.this,
									"正在搜索...");
						}
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// The body must be a JSON array; an empty body makes Gson return null,
						// which is reported as a failure.
						List<CategorySearch> list = JsonUtils
								.getGson()
								.fromJson(
										response.result,
										new TypeToken<List<CategorySearch>>() {
										}.getType());
						if (list != null) {
							// Results are appended rather than replacing the list; loadData runs
							// once, from onCreate.
							dataList.addAll(list);
							result_header.setText("总共" + dataList.size() + "条"
									+ search_key + "相关的内容");
							adapter.notifyDataSetChanged();
						} else {
							onFailure(null, false);
						}
					}

					@Override
					public void onFailure(String error, boolean catched) {
						showToast("搜索失败，请重试");
					}

					@Override
					public void onCallBack() {
						// Dismisses the dialog that onStart showed.
						loadingDialog.dismiss();
					}
				});
	}

	/**
	 * Reads dataList directly, reusing the search history row layout for each result.
	 */
	class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_search_history, parent, false);
			}
			CategorySearch item = (CategorySearch) getItem(position);
			TextView tv = (TextView) convertView;

			// Only the category's name is shown on each row.
			tv.setText(item.name);

			return convertView;
		}

	}

}
