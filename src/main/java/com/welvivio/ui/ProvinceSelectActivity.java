/*
 * Lets the user pick a province from a list fetched from a remote JSON service, grouped under
 * first-letter headers with a pinned header, an index bar and a preview view. getProvinces fetches
 * the data. On success, dealWithProvinces sorts it on a worker thread and fills mListItem and
 * mListPos, then calls initViews on the UI thread to attach the adapter and index views. The
 * adapter and the index bar read the same two lists. Tapping a province returns it with RESULT_OK
 * in the "provice_selected" extra, and the back button returns RESULT_CANCELED.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.YJProvince;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.IndexBarView;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.PinnedHeaderListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ProvinceSelectActivity extends BaseActivity {
	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;
	@ViewInject(R.id.province_lv)
	PinnedHeaderListView province_lv;
	/**
	 * Parsed provinces, which the comparator sorts in place.
	 */
	List<YJProvince> provinceList;
	/**
	 * Flat list of rows: section letters stored as Strings, each followed by its YJProvince rows.
	 */
	List<Object> mListItem;
	/**
	 * Indexes in mListItem where a section letter row sits.
	 */
	List<Integer> mListPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province_select);
		getProvinces();
	}

	@OnClick(R.id.back_fl)
	public void back(View v) {
		// The result is set before going back, so the caller receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	private void initViews() {
		loading_empty_v.setVisibility(View.GONE);
		province_lv.setAdapter(new ProvinceAdapter());
		// Set pinned header view
		View pinnedHeaderView = getLayoutInflater().inflate(R.layout.index_section_row_view, province_lv, false);
		province_lv.setPinnedHeaderView(pinnedHeaderView);

		// Set index bar view
		IndexBarView indexBarView = (IndexBarView) getLayoutInflater().inflate(R.layout.index_bar_view, province_lv,
				false);
		// The index bar gets the same row and header lists as the adapter, so its positions match
		// the list.
		indexBarView.setData(province_lv, mListItem, mListPos);
		province_lv.setIndexBarView(indexBarView);

		// Set preview text view
		View previewTextView = getLayoutInflater().inflate(R.layout.index_preview_view, province_lv, false);
		province_lv.setPreviewView(previewTextView);
	}

	@OnItemClick(R.id.province_lv)
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Header rows are Strings, so tapping them does nothing here; isEnabled also disables
		// them.
		Object obj = mListItem.get(position);
		if (obj instanceof YJProvince) {
			YJProvince province = (YJProvince) obj;
			Intent it = new Intent();
			it.putExtra("provice_selected", province);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	private void getProvinces() {
		// A successful response is expected to hold a "data" object whose "Result" string is a
		// JSON array of provinces.
		String url = AppConfig.URL_YJ_ROOT + "/eciv2/provinces?key=" + AppConfig.KEY_YJ + "&dtype=json";
		HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				loading_empty_v.setParams(true, "正在加载省份列表...");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					jo = jo.getJSONObject("data");
					provinceList = JsonUtils.getGson().fromJson(jo.getString("Result"),
							new TypeToken<List<YJProvince>>() {
							}.getType());
					// A null or empty list falls through to onFailure, the same path a parse
					// exception takes.
					if (provinceList != null && provinceList.size() > 0) {
						dealWithProvinces();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// onFailure is called directly with nulls; it ignores both arguments.
				onFailure(null, null);
			}

			@Override
			public void onFailure(HttpException e, String s) {
				loading_empty_v.setParams(false, "加载省份列表失败");
			}
		});
	}

	private void dealWithProvinces() {
		// Fresh lists are created before the thread starts; the adapter reads them only after
		// initViews runs.
		mListItem = new ArrayList<Object>();
		mListPos = new ArrayList<Integer>();

		// Used for index bar and section row
		new Thread(new Runnable() {
			public void run() {
				// Orders provinces by the first character of Code and sets FirstAlpha on both
				// compared items as a side effect; an exception, such as an empty Code, makes the
				// pair compare as equal.
				Collections.sort(provinceList, new Comparator<YJProvince>() {
					@Override
					public int compare(YJProvince lhs, YJProvince rhs) {
						try {
							char l = lhs.Code.charAt(0);
							lhs.FirstAlpha = String.valueOf(l);
							char r = rhs.Code.charAt(0);
							rhs.FirstAlpha = String.valueOf(r);
							return l - r;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return 0;
					}
				});

				// Starting from an empty section name makes the first province open a section. For
				// example, codes A, A, B give rows ["A", p1, p2, "B", p3] and positions [0, 3].
				String prev_section = "";
				for (YJProvince p : provinceList) {
					if (!prev_section.equals(p.FirstAlpha)) {
						mListItem.add(p.FirstAlpha);
						// The letter was just added, so indexOf returns its position in the row
						// list.
						mListPos.add(mListItem.indexOf(p.FirstAlpha));
						prev_section = p.FirstAlpha;
					}
					mListItem.add(p);
				}

				// The views are built on the UI thread, and only after both lists are complete.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initViews();
					}
				});
			}
		}).start();
	}

	class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListItem.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Section header rows cannot be clicked.
			return !mListPos.contains(position);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a header row and type 0 is a province row; declaring two types keeps
			// recycled views matched to their layout.
			return mListPos.contains(position) ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return mListItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mListItem.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Each row type gets its own layout, and both are cast to TextView below.
				convertView = getLayoutInflater().inflate(
						getItemViewType(position) == 1 ? R.layout.index_section_row_view : R.layout.index_row_view,
						parent, false);
			}
			Object obj = mListItem.get(position);
			String name = obj instanceof YJProvince ? ((YJProvince) obj).ProvinceName : obj.toString();
			((TextView) convertView).setText(name);
			return convertView;
		}

		public int getCurrentSectionPosition(int position) {
			// Takes the upper-cased first character of the row's toString and returns the position
			// of the header with that text; for the header "B", this is the header's own position.
			String listChar = mListItem.get(position).toString().substring(0, 1).toUpperCase(Locale.getDefault());
			return mListItem.indexOf(listChar);
		}

		public int getNextSectionPosition(int currentSectionPosition) {
			int index = mListPos.indexOf(currentSectionPosition);
			// Returns the header after the given one, or the same header when it is the last. For
			// example, with positions [0, 3, 7], 3 gives 7 and 7 gives 7.
			return index + 1 < mListPos.size() ? mListPos.get(index + 1) : mListPos.get(index);
		}
	}
}
