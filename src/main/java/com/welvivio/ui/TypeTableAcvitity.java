/*
 * Lets the user pick one invoice category from a list the server supplies, and returns that choice
 * to the caller. The "type" extra chooses both the title and which category list is requested.
 * onCreate wires the row click, initViews sends the request and attaches the adapter, and the
 * request callback fills the shared list and refreshes the adapter. A tap copies the row's
 * categoryId and name into the activity's own intent and finishes with RESULT_OK, so a caller that
 * used startActivityForResult reads them from the result data.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeTableAcvitity extends BaseActivity {

	@ViewInject(R.id.fapiao_title)
	TextView fapiao_title;
	@ViewInject(R.id.listview)
	ListView listview;
	int type; // 0发票类型；1发票内容
	/**
	 * Rows from the server, read by both the click listener and OrderAdapter; each row should
	 * carry "name" and "categoryId" strings. The list starts empty and is only appended to.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_table);
		// A missing extra defaults to 0; any non-zero value takes the second branch, both here and
		// in initViews.
		type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			fapiao_title.setText("发票类型");
		} else {
			fapiao_title.setText("发票内容");
		}
		initViews();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list directly, which matches because the adapter shows list in
				// order.
				JSONObject json = list.get(position);
				try {
					// getIntent() is reused as the result, so extras put here come back through
					// setResult. If a key is missing, the JSONException is caught and the activity
					// still returns RESULT_OK with whatever extras were put before the failure.
					getIntent().putExtra("categoryId",
							json.getString("categoryId"));
					Log.i("test", "categoryId = " + json.getString("categoryId"));
					getIntent().putExtra("name", json.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}

	private void initViews() {
		String categoryType;
		if (type == 0) {
			categoryType = "InvoiceType";
		} else {
			categoryType = "InvoiceContent";
		}
		// The request is asynchronous and setAdapter runs right after it is sent; the cast in
		// onSuccess relies on the adapter being attached by then.
		HttpUtils.get(
				AppConfig.URL_ROOT_HTTPS + "/category/list?type=" + categoryType,
				new HttpUtils.RequestCallback() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						JSONArray arr;
						try {
							// Expects an object with an "items" array. If parsing fails part way,
							// rows already added stay, and the adapter is notified either way.
							arr = new JSONObject(response.result)
									.getJSONArray("items");
							for (int i = 0; i < arr.length(); i++) {
								list.add(arr.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((BaseAdapter) listview.getAdapter())
								.notifyDataSetChanged();
					}
				});
		listview.setAdapter(new OrderAdapter());
	}

	@OnClick(R.id.back)
	public void back(View v) {
		onBackPressed();
	}

	class OrderAdapter extends BaseAdapter {

		boolean isFinish = false;

		public OrderAdapter() {

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and its root is cast to TextView, so
			// item_train's root view must be a TextView.
			View view = getLayoutInflater().inflate(R.layout.item_train, parent, false);
			JSONObject item = (JSONObject) getItem(position);
			try {
				((TextView) view).setText(item.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		class ViewHolder {
			TextView id_tv, time_tv, op_tv, amount_tv, content_tv;
		}
	}
}
