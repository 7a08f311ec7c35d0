/*
 * Lets the user drill down from a city into its sub-areas and returns the chosen one. Each level's
 * list comes from DataHolder, is tagged with an initial letter and sorted by it. A tap records the
 * entry in address, then either relists that entry's sub-areas or, if it has none, returns address
 * as address_selected with RESULT_OK.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Address;
import com.welvivio.entity.City;
import com.welvivio.widget.LoadingEmptyView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SubAreaSelectActivity extends BaseActivity {

	@ViewInject(R.id.province_lv)
	ListView province_lv;
	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;

	/**
	 * Parent whose sub-areas are listed; moves down with each tap on an entry that has sub-areas.
	 */
	String cityID;

	List<City> dataList;
	
	/**
	 * The first tap fills city and later taps fill town, so a third level overwrites the second.
	 */
	Address address = new Address();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_area_select);
		cityID = getIntent().getStringExtra("city_selected");
		initViews();
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	private void initViews() {
		loading_empty_v.setParams(true, "正在加载地区...");
		dataList = DataHolder.getInstance().getSubCitys(cityID);
		if (dataList != null && !dataList.isEmpty()) {
			dealWithData();
		} else {
			showNone();
		}
	}

	private void showNone() {
		// runOnUiThread runs at once when already on the UI thread, as from onCreate or a tap.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loading_empty_v.setParams(false, "加载地区失败");
			}
		});
	}

	private void dealWithData() {
		if (dataList != null && !dataList.isEmpty()) {
			for (City p : dataList) {
				try {
					// Takes the first pinyin reading of the name's first character, e.g. "bei3"
					// gives "B". A non-Chinese character, whose reading array is null, or an empty
					// name throws and gets "#".
					p.first = String.valueOf(PinyinHelper
							.toHanyuPinyinStringArray(p.name.charAt(0))[0]
							.charAt(0)).toUpperCase();
				} catch (Exception e1) {
					p.first = "#";
				}
			}
			// "#" (35) sorts before "A" (65); Collections.sort is stable, so equal initials keep
			// DataHolder's order, and a failed compare counts as equal.
			Collections.sort(dataList, new Comparator<City>() {

				@Override
				public int compare(City lhs, City rhs) {
					int i = 0;
					try {
						char l = lhs.first.charAt(0);
						char r = rhs.first.charAt(0);
						i = l - r;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return i;
				}
			});
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loading_empty_v.setVisibility(View.GONE);
					province_lv.setAdapter(new CityAdapter());
				}
			});
		} else {
			showNone();
		}

	}
	
	@OnItemClick(R.id.province_lv)
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		City item = dataList.get(position);
		if (item != null) {
			if(address.city!=null){
				address.town = item;
			}else{
				address.city = item;
			}
			if (DataHolder.getInstance().hasSubCity(item.cityID)) {
				cityID = item.cityID;
				initViews();
			}else{
				Intent it = new Intent();
				it.putExtra("address_selected", address);
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}

	class CityAdapter extends BaseAdapter {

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
			// Rows are reused, and the row layout's root must be a TextView for the cast.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.index_row_view, parent,
						false);
			}
			City item = dataList.get(position);
			((TextView) convertView).setText(item.name);
			return convertView;
		}

	}

}
