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
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买服务: the purchase screen of one service, written once for GoumaidAcvitity,
 * BuySubpackageActivity and BuyPackageActivity. Callers pass "service_type" (ST0000 … ST0005) and
 * "service_name", which is the title. It lists the products of that service type; tapping one buys
 * it. Here the order is created at once and paid on ZhifuActivity; the older names go on to
 * OrderDetailAcvitity instead (buy).
 */
public class GoumaidAcvitity extends BaseActivity {

	@ViewInject(R.id.title_tv)
	TextView title_tv;
	@ViewInject(R.id.listview)
	ListView listview;

	protected String serviceType;
	protected String serviceName;
	List<JSONObject> products = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goumai);

		serviceType = getIntent().getStringExtra("service_type");
		serviceName = getIntent().getStringExtra("service_name");
		// Without a name the layout's "购买服务" stays.
		if (serviceName != null) {
			title_tv.setText(serviceName);
		}
		final BaseAdapter adapter = new ProductAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Buying needs a member: logged-out users are sent to the login screen first.
				if (DataHolder.getInstance().isLogin(GoumaidAcvitity.this)) {
					buy(products.get(position));
				}
			}
		});
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/product/list?serviceType=" + serviceType, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONArray arr = new JSONObject(response.result).getJSONArray("items");
					for (int i = 0; i < arr.length(); i++) {
						products.add(arr.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** "1" for a single service, "2" for a PC0002 package, as OrderActivity tells them apart. */
	protected static String payType(JSONObject product) {
		return "PC0002".equals(product.optString("classify")) ? "2" : "1";
	}

	/** Creates the order for one of the product and opens its payment. */
	protected void buy(final JSONObject product) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("productId", product.optString("_id"));
		params.addBodyParameter("type", "product");
		params.addBodyParameter("count", "1");
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/order/add", params, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject order = new JSONObject(response.result);
					Intent it = new Intent(GoumaidAcvitity.this, ZhifuActivity.class);
					it.putExtra("payType", payType(product));
					it.putExtra("orderId", order.getString("_id"));
					it.putExtra("money", "￥" + order.getString("amount"));
					it.putExtra("ordernum", order.getString("num"));
					startActivity(it);
				} catch (JSONException e) {
					onFailure(null, false);
				}
			}

			@Override
			public void onFailure(String error, boolean msg) {
				showToast("下单失败，请重试");
			}
		});
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_train, parent, false);
			}
			JSONObject product = products.get(position);
			((TextView) view).setText(product.optString("name") + "    ￥" + product.optString("price") + "\n"
					+ product.optString("description"));
			return view;
		}
	}
}
