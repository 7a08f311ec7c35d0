/*
 * Lists the member's addresses. Each row shows two lines of text, and the list field holds the
 * matching JSON object at the same index. Adding and editing both open NewAddressAcvitity with
 * request code 1, and any RESULT_OK that comes back reloads the whole list. In pick mode a tap
 * instead returns the address as separate extras and closes the screen.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的地址: the member's postal addresses (/address/list). 新增 adds one and a tap edits one, in
 * NewAddressAcvitity. Started with "pick" (FapiaoAcvitity's mailing address), a tap answers the
 * address's fields instead.
 */
public class AddressAcvitity extends BaseActivity {

	@ViewInject(R.id.listview)
	ListView listview;

	/**
	 * Kept index-aligned with adapter: loadData clears and refills both together, so a tapped
	 * position selects the right JSON object.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		// Rows use the item_train layout, which shows one text per row.
		adapter = new ArrayAdapter<String>(this, R.layout.item_train);
		listview.setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/address/list", new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// Both are cleared before parsing, so a reload replaces the rows instead of adding
				// to them.
				list.clear();
				adapter.clear();
				try {
					JSONArray arr = new JSONObject(response.result).getJSONArray("items");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						// A missing area object throws here, before the item is added, and ends
						// parsing. The rows already added stay.
						JSONObject area = item.getJSONObject("area");
						list.add(item);
						// Row text: the recipient name and mobile, then a second line with
						// province, city, town and street run together, followed by the postcode.
						adapter.add(item.optString("postName") + "  " + item.optString("mobile") + "\n"
								+ area.getJSONObject("province").optString("name") + area.getJSONObject("city").optString("name")
								+ area.getJSONObject("town").optString("name") + area.optString("streets") + "  "
								+ area.optString("postcode"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.add_tv)
	public void add(View v) {
		// Both add and edit use request code 1. onActivityResult does not check the code and
		// reloads on any RESULT_OK.
		startActivityForResult(new Intent(this, NewAddressAcvitity.class), 1);
	}

	@OnItemClick(R.id.listview)
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		JSONObject item = list.get(position);
		if (!getIntent().getBooleanExtra("pick", false)) {
			// The whole address JSON goes to the editor as a string in the address extra.
			startActivityForResult(new Intent(this, NewAddressAcvitity.class).putExtra("address", item.toString()), 1);
			return;
		}
		// The extras FapiaoAcvitity reads
		JSONObject area = item.optJSONObject("area");
		// addid, receiver, mobile, streets and code carry the address id, recipient, phone, street
		// and postcode.
		Intent it = new Intent().putExtra("addid", item.optString("_id")).putExtra("receiver", item.optString("postName"))
				.putExtra("mobile", item.optString("mobile")).putExtra("streets", area.optString("streets"))
				.putExtra("code", area.optString("postcode"));
		// For each level this adds the name under the level's own key (province, city, town) and
		// the id under level_id (province_id, city_id, town_id).
		for (String level : new String[] {"province", "city", "town"}) {
			JSONObject region = area.optJSONObject(level);
			it.putExtra(level, region.optString("name")).putExtra(level + "_id", region.optString("id"));
		}
		setResult(RESULT_OK, it);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add or edit leaves the list unchanged.
		if (resultCode == RESULT_OK) {
			loadData();
		}
	}
}
