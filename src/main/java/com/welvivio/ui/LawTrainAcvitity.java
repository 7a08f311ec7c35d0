/*
 * Shows a paged list of legal training items, with a header that shows the training service's used
 * and remaining amounts and its valid date. When the user is logged in, the usage info and the
 * first page are fetched on create, or later on a "user_login" event. Paging is offset-based: skip
 * is the current size of dataList, pull-down clears the list and reloads from offset 0, and
 * pull-up appends the next page. After each response the list's mode is reset so pull-up is
 * offered only while more items may exist.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawTrain;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.TimeOffView;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LawTrainAcvitity extends BaseActivity {
	@ViewInject(R.id.pull_refresh_lv)
	PullToRefreshListView pull_refresh_lv;
	@ViewInject(R.id.time_off_v)
	TimeOffView time_off_v;

	/**
	 * This view is set as the list's empty view: it shows loading text until the first response
	 * and then an empty-list message.
	 */
	LoadingEmptyView loadingEmptyView;

	List<LawTrain> dataList = new ArrayList<LawTrain>();
	BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_law_train);

		initViews();

		if (DataHolder.getInstance().isLogin()) {
			getTimeOff();
			loadData();
		} else {
			// Without a login, no request is made and the list stays in DISABLED mode until
			// onEvent receives a login.
			loadingEmptyView.setParams(false, "您尚未登录，请先登录吧");
		}

	}

	private void initViews() {
		adapter = new TrainrAdapter();
		pull_refresh_lv.setAdapter(adapter);
		pull_refresh_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 刷新
				dataList.clear();
				// Clearing first makes loadData send skip=0, and notifying right away stops the
				// adapter from reporting the old count.
				adapter.notifyDataSetChanged();
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 获取更多
				loadData();
			}
		});

		loadingEmptyView = new LoadingEmptyView(this, true, "正在获取内容...");
		pull_refresh_lv.setEmptyView(loadingEmptyView);
		// Pulling stays disabled until the first response's onCallBack sets a mode.
		pull_refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@OnClick(R.id.back_ib)
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * On a "user_login" event, the same two requests as onCreate are made.
	 */
	public void onEvent(String event) {
		if ("user_login".equals(event)) {// 登录
			getTimeOff();
			loadData();
		}
	}

	/**
	 * 获取法律培训服务使用情况
	 */
	private void getTimeOff() {
		final String serviceType = "ST0005"; // 法律培训
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getServiceUseInfo?serviceType=" + serviceType, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				try {
					JSONObject jo = new JSONObject(result.result);
					// A missing validDate shows "-", missing counts default to 0, and a missing
					// unit falls back to its default; any parse error leaves time_off_v unchanged.
					String date = "-";
					if (jo.has("validDate")) {
						date = TimeUtils.format(TimeUtils.formatServerTime(jo.optString("validDate")), "yyyy.MM.dd");
					}
					int useTotal = jo.optInt("usedAmounttotal", 0);
					int remainTotal = jo.optInt("remainAmounttotal", 0);
					String unit = jo.optString("serviceTypeUnit", "份");

					time_off_v.setCount(String.valueOf(useTotal), String.valueOf(remainTotal), unit, date);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void loadData() {
		// Example: with a page size of 10 and 20 items loaded, the request asks for
		// skip=20&limit=10.
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/train/list?skip=" + dataList.size() + "&limit=" + AppConfig.EACH_PAGE_NUM, new HttpUtils.RequestCallback() {
			// Set when a page after the loaded items comes back empty.
			boolean noMore;

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				List<LawTrain> list = JsonUtils.getGson().fromJson(JsonUtils.getItems(result.result), new TypeToken<List<LawTrain>>() {
				}.getType());
				// An empty first page only shows the empty message; an empty later page means the
				// end was reached, so noMore is set and pull-up is removed.
				if (list == null || list.isEmpty()) {
					if (dataList.isEmpty()) {
						showToast("暂时没有法律培训");
					} else {
						showToast("没有更多法律培训");
						pull_refresh_lv.onRefreshComplete();
						noMore = true;
						pull_refresh_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					dataList.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String msg, boolean catchException) {
				// Failures reported with catchException set show no toast.
				if (!catchException) {
					showToast(dataList.isEmpty() ? "获取失败，请重试" : "获取更多失败，请重试");
				}
			}

			@Override
			public void onCallBack() {
				// noMore is a field of this callback object, so every request starts with it
				// false, and only an empty later page in this response sets it.
				pull_refresh_lv.onRefreshComplete();
				loadingEmptyView.setParams(false, "暂时没有法律培训");
				if (dataList.isEmpty() || noMore) {
					// With nothing loaded, or no further page, only pull-down is offered. Otherwise
					// pull-up can fetch more.
					pull_refresh_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					pull_refresh_lv.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		});
	}

	/**
	 * The adapter reads dataList directly, so each change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	class TrainrAdapter extends BaseAdapter {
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
				convertView = getLayoutInflater().inflate(R.layout.item_train, parent, false);
			}
			LawTrain item = (LawTrain) getItem(position);

			// The root of item_train is used directly as the TextView; a row shows a 1-based
			// number and the name, so position 0 with name "A" shows "1.A".
			TextView info_tv = ((TextView) convertView);
			info_tv.setText(new StringBuilder().append(position + 1).append(".").append(item.name).toString());
			return convertView;
		}
	}
}
