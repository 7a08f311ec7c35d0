/*
 * A subclass passes its layout, service type and name, unit, list path, empty text and the Gson
 * type of List<T> through the constructor, and supplies the row views and changed(). Each reload
 * clears dataList, then requests the first page and the service counter. Each further page asks
 * with skip set to the number of rows already held. Pulling starts disabled, and every page answer
 * sets the mode: both directions while a full page came back, and only pull-down after a short
 * one.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.TimeOffView;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of a service's "my records" screen (consultations, contract reviews): the service's counter,
 * the member's records page by page (pull down to refresh, up for more) and use(), which opens the
 * service's screen while some is left and its purchase otherwise. The list starts again the first
 * time the screen shows and whenever changed() says so.
 */
public abstract class ServiceListActivity<T> extends BaseActivity {
	/**
	 * Shows used (used plus in use), remaining, unit and expiry date of the service.
	 */
	@ViewInject(R.id.time_off_v)
	TimeOffView time_off_v;
	@ViewInject(R.id.pull_refresh_lv)
	PullToRefreshListView pull_refresh_lv;
	List<T> dataList = new ArrayList<T>();
	LoadingEmptyView loadingEmptyView;
	BaseAdapter adapter;
	/**
	 * False until the first onResume; after that, a resume reloads only when changed() returns
	 * true.
	 */
	boolean loaded;
	/**
	 * Set by each page answer and read in onCallBack to choose the pull mode; a failed request
	 * leaves the previous value.
	 */
	boolean hasMore;

	private final int layout;
	private final String serviceType, serviceName, unit, listPath, empty;
	private final Type listType;

	/**
	 * listType is the Gson type of List<T> used to parse each page's items.
	 */
	ServiceListActivity(int layout, String serviceType, String serviceName, String unit, String listPath, String empty, Type listType) {
		this.layout = layout;
		this.serviceType = serviceType;
		this.serviceName = serviceName;
		this.unit = unit;
		this.listPath = listPath;
		this.empty = empty;
		this.listType = listType;
	}

	/** A row of the list for the record. */
	abstract View getView(T item, View convertView, ViewGroup parent);

	/** Whether a record was added or changed since the list was loaded. */
	abstract boolean changed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		adapter = new BaseAdapter() {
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
				// Rows have no stable ids; the position serves as the id.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return ServiceListActivity.this.getView(dataList.get(position), convertView, parent);
			}
		};
		pull_refresh_lv.setAdapter(adapter);
		pull_refresh_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		loadingEmptyView = new LoadingEmptyView(this, true, "正在获取内容...");
		pull_refresh_lv.setEmptyView(loadingEmptyView);
		// Pulling stays off until the first page answer sets the mode, so no pull can start a
		// second request before then.
		pull_refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean changed = changed();
		if (!loaded || changed) {
			// loaded is set before the reload, so the next resume does not load again unless
			// changed() asks for it.
			loaded = true;
			reload();
		}
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	/** Opens the service's screen when some of the service is left, else its purchase. */
	void use(final Class<?> screen) {
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + serviceType, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// n stays 0 when the answer is not an integer, and that leads to the purchase
				// screen; "3" opens the service, while "0" or an empty answer opens
				// BuySubpackageActivity.
				int n = 0;
				try {
					n = Integer.valueOf(response.result);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// The answer can arrive after the screen has started closing; nothing is opened
				// then.
				if (isFinishing()) {
					return;
				}
				if (n > 0) {
					startActivity(screen);
				} else {
					Intent it = new Intent(ServiceListActivity.this, BuySubpackageActivity.class);
					it.putExtra("service_type", serviceType);
					it.putExtra("service_name", serviceName);
					startActivity(it);
				}
			}
		});
	}

	void reload() {
		// The list is cleared before loadData, so the request asks with skip=0 and gets the first
		// page again.
		dataList.clear();
		adapter.notifyDataSetChanged();
		loadData();
		// The counter is refreshed with each full reload, not when more rows are loaded.
		getTimeOff();
	}

	private void getTimeOff() {
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getServiceUseInfo?serviceType=" + serviceType, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// "-" is shown as the date when the answer has no validDate.
					String time = "-";
					JSONObject jo = new JSONObject(responseInfo.result);
					if (jo.has("validDate"))
						time = TimeUtils.format(TimeUtils.formatServerTime(jo.optString("validDate")), "yyyy.MM.dd");
					// For example, usedAmounttotal 2 and usingAmounttotal 1 show 3 used; the unit
					// falls back to the constructor's unit when serviceTypeUnit is absent.
					time_off_v.setCount(String.valueOf(jo.optInt("usedAmounttotal", 0) + jo.optInt("usingAmounttotal", 0)),
							String.valueOf(jo.optInt("remainAmounttotal", 0)), jo.optString("serviceTypeUnit", unit), time);
				} catch (Exception e) {
					// Any parse failure leaves the counter as it was.
					e.printStackTrace();
				}
			}
		});
	}

	private void loadData() {
		// With 20 rows already loaded, this asks skip=20, so each page follows the last one with
		// no overlap.
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + listPath + "?skip=" + dataList.size() + "&limit=" + AppConfig.EACH_PAGE_NUM, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// getItems returns null when there is no "items" array; Gson then gives null,
				// hasMore becomes false and nothing is added.
				List<T> list = JsonUtils.getGson().fromJson(JsonUtils.getItems(response.result), listType);
				// A short page is the last one: pulling up then stays off.
				hasMore = list != null && list.size() >= AppConfig.EACH_PAGE_NUM;
				if (list != null) {
					dataList.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String msg, boolean netNoconnected) {
				// Without a connection no toast is shown here; otherwise the text depends on
				// whether any rows were loaded yet.
				if (!netNoconnected) {
					showToast(dataList.isEmpty() ? "获取失败，请重试" : "获取更多失败，请重试");
				}
			}

			@Override
			public void onCallBack() {
				// Stops the pull spinner and switches the loading view to the empty text, which
				// the list shows only while it has no rows. Then the pull mode is set from
				// hasMore.
				pull_refresh_lv.onRefreshComplete();
				loadingEmptyView.setParams(false, empty);
				pull_refresh_lv.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		});
	}
}
