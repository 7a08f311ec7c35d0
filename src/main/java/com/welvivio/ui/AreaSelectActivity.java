/*
 * First step of a two-level area picker. It lists the top-level areas of the shared area tree. A
 * tap stores the chosen province and opens SubAreaSelectActivity with its cityID. On RESULT_OK,
 * the returned Address gets this province added and is passed straight back to the caller, closing
 * this screen. The province field must be set by the tap before the result arrives.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Address;
import com.welvivio.entity.City;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区 (NewAddressAcvitity, request code 1): the provinces of the area tree; SubAreaSelectActivity
 * then picks the city and district, and the province is set on its Address, which goes back as
 * "address_selected".
 */
public class AreaSelectActivity extends BaseActivity {

	@ViewInject(R.id.province_lv)
	ListView province_lv;

	/**
	 * Kept in the same order as the rows, so a row position indexes it directly.
	 */
	List<City> provinces;
	City province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_select);
		// null selects the top level, which is the areas whose parent is "0" or empty.
		provinces = DataHolder.getInstance().getSubCitys(null);
		List<String> names = new ArrayList<String>();
		for (City c : provinces) {
			names.add(c.name);
		}
		province_lv.setAdapter(new ArrayAdapter<String>(this, R.layout.index_row_view, names));
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnItemClick(R.id.province_lv)
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		province = provinces.get(position);
		// Request code 0. The result handler does not check it.
		startActivityForResult(new Intent(this, SubAreaSelectActivity.class).putExtra("city_selected", province.cityID), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from the sub picker leaves this list open for another choice.
		if (resultCode == RESULT_OK) {
			// Only the province is set here; the rest of the Address is passed back exactly as the
			// sub picker returned it.
			Address address = (Address) data.getSerializableExtra("address_selected");
			address.province = province;
			setResult(RESULT_OK, new Intent().putExtra("address_selected", address));
			finish();
		}
	}
}
