/*
 * Lists the subcategories that DataHolder holds for the "parent_category" extra, titled with the
 * "title_text" extra, and acts as a picker. A tap returns the chosen Category under
 * "cate_selected" with RESULT_OK, while the back button returns RESULT_CANCELED. The adapter reads
 * dataList directly, so the list is filled before the adapter is notified.
 */
package com.welvivio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Category;
import com.welvivio.widget.LoadingEmptyView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

public class SmartAgreementCategoryAcvitity extends BaseActivity {

	@ViewInject(R.id.cate_lv)
	ListView cate_lv;
	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;
	@ViewInject(R.id.title_tv)
	TextView title_tv;

	List<Category> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_category);
		// Created before initViews, because the adapter installed there reads this list.
		dataList = new ArrayList<Category>();

		initViews();

		String parentCategory = getIntent().getStringExtra("parent_category");
		dataList.addAll(DataHolder.getInstance().getSubCategorys(parentCategory));
		// With no subcategories the empty view shows a message instead of a blank list.
		if (dataList.isEmpty()) {
			loading_empty_v.setVisibility(View.VISIBLE);
			loading_empty_v.setParams(false, "该类别下没有内容");
		}
		((BaseAdapter) cate_lv.getAdapter()).notifyDataSetChanged();

	}

	@OnClick(R.id.back)
	private void back(View v) {
		// The result is set before leaving so the caller sees a cancellation.
		setResult(Activity.RESULT_CANCELED);
		onBackPressed();
	}

	private void initViews() {
		title_tv.setText(getIntent().getStringExtra("title_text"));
		cate_lv.setAdapter(new AgreementAdapter());

	}

	@OnItemClick(R.id.cate_lv)
	private void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes dataList directly, matching the adapter's getItem.
		Category category = dataList.get(pos);
		Intent it = new Intent();
		it.putExtra("cate_selected", category);
		Log.i("test", "item = " + category);
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	class AgreementAdapter extends BaseAdapter {

		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; the inflated item layout's root is used as a TextView.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_category, parent, false);
			}

			Category data = (Category) getItem(position);
			((TextView) convertView).setText(data.name);

			return convertView;
		}

	}

}
