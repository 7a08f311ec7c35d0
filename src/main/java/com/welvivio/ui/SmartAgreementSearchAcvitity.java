/*
 * Takes a search keyword, opens SmartAgreementSearchResultAcvitity for it, and keeps up to ten
 * recent keywords in shared preferences under "smart_sreach_keys" as a JSON string list. saveData
 * and loadData both parse that JSON. loadData refills dataList, which HistoryAdapter reads, and it
 * runs again after every change. Tapping a history row copies it into the input, and a footer row
 * clears the history. A RESULT_OK from the result screen is forwarded as this screen's result, and
 * the screen then finishes.
 */
package com.welvivio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

public class SmartAgreementSearchAcvitity extends BaseActivity {

	@ViewInject(R.id.keyword_et)
	EditText keyword_et;

	@ViewInject(R.id.history_lv)
	ListView history_lv;

	BaseAdapter adapter;

	List<String> dataList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_search);

		initViews();

		loadData();

	}

	@OnClick(R.id.back)
	public void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.search)
	public void gotoSearchResult(View v) {
		// The check uses raw length, so input made only of spaces counts as a keyword.
		if (keyword_et.length() == 0) {
			showToast("请输入关键字");
		} else {
			String search_key = keyword_et.getText().toString();
			Intent it = new Intent(this,
					SmartAgreementSearchResultAcvitity.class);
			it.putExtra("search_key", search_key);
			// Request code 0 is the one onActivityResult matches.
			startActivityForResult(it, 0);
			// The keyword is saved, the field is cleared and the list is reloaded, so the new
			// keyword shows at the top.
			saveData(search_key);
			keyword_et.setText("");
			loadData();// reload
		}
	}

	@OnItemClick(R.id.history_lv)
	private void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		keyword_et.setText(dataList.get(position));
		keyword_et.setSelection(keyword_et.length());
	}

	private void initViews() {
		adapter = new HistoryAdapter();
		history_lv.setAdapter(adapter);

		// Inflated with history_lv for layout params but not attached, then added as a footer row.
		View clear_history = getLayoutInflater().inflate(
				R.layout.search_clear_history, history_lv, false);
		history_lv.addFooterView(clear_history);
		clear_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing stores an empty string, which Gson parses to null, so loadData ends
				// with an empty list.
				SharedPrefUtils.saveString("smart_sreach_keys", "");
				// Reloading is skipped when the list is already empty.
				if (!dataList.isEmpty()) {
					loadData();
				}
			}
		});

	}

	/**
	 * 保存搜索过的关键字
	 */
	private void saveData(String search_key) {
		String keys = SharedPrefUtils.getString("smart_sreach_keys", "");
		List<String> list = JsonUtils.getGson().fromJson(keys,
				new TypeToken<List<String>>() {
				}.getType());

		// The list is null when nothing has been saved yet, because the default is an empty
		// string.
		if (list == null) {
			list = new ArrayList<String>();
		}

		// Dropping the oldest entry before adding a new key keeps the size at 10 or below.
		if (list.size() >= 10 && list.indexOf(search_key) == -1) {// 最多保留10条记录
			// Example: with ten keys k1..k10 and a new key x, k10 is removed and x is inserted at
			// index 0, leaving ten keys.
			list.remove(list.size() - 1);
		}

		// A key already in the list is only moved: searching k5 among ten keys skips trimming,
		// removes k5 and reinserts it first, so the size stays ten.
		if (list.indexOf(search_key) != -1) {// 已存在就删除了
			list.remove(search_key);
		}

		list.add(0, search_key);
		SharedPrefUtils.saveString("smart_sreach_keys", JsonUtils.toJson(list));
	}

	private void loadData() {
		String keys = SharedPrefUtils.getString("smart_sreach_keys", "");
		List<String> list = JsonUtils.getGson().fromJson(keys,
				new TypeToken<List<String>>() {
				}.getType());

		// dataList is refilled in place because the adapter reads this same list object.
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0 with RESULT_OK is forwarded; a cancelled result leaves this screen open.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// 结果：已选择分类
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Reads dataList directly; each row's root view from item_search_history is cast to TextView.
	 */
	class HistoryAdapter extends BaseAdapter {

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
			// Inflates a row only when no recycled view is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_search_history, parent, false);
			}
			TextView item = (TextView) convertView;
			item.setText((String) getItem(position));
			return convertView;
		}

	}

}
