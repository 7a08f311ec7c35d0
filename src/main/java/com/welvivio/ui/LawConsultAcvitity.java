package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.welvivio.entity.LawConsult;
import com.welvivio.util.HttpUtils_2;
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

/**
 * 我的法律咨询: the ST0001 counter, a consult button that leads to asking or to buying more, and the
 * member's file and hotline consultations page by page. A row opens its details; an unanswered file
 * consultation can be edited. The list reloads when a consultation was added or changed.
 */
public class LawConsultAcvitity extends BaseActivity {
	@ViewInject(R.id.time_off_v)
	TimeOffView time_off_v;
	@ViewInject(R.id.pull_refresh_lv)
	PullToRefreshListView pull_refresh_lv;
	List<LawConsult> dataList = new ArrayList<LawConsult>();
	LoadingEmptyView loadingEmptyView;
	BaseAdapter adapter;
	boolean loaded;
	boolean hasMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_consult);
		adapter = new LawConsultAdapter();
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
		pull_refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first time, and after a consultation was added or edited, the list starts again.
		if (!loaded || DataHolder.getInstance().isLawConsultChanged) {
			loaded = true;
			DataHolder.getInstance().isLawConsultChanged = false;
			reload();
		}
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.consult_tv)
	public void consult(View v) {
		HttpUtils_2.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0001", new HttpUtils_2.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				int n = 0;
				try {
					n = Integer.valueOf(response.result);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (isFinishing()) {
					return;
				}
				if (n > 0) {
					startActivity(LawConsultSendAcvitity.class);
				} else {
					Intent it = new Intent(LawConsultAcvitity.this, BuySubpackageActivity.class);
					it.putExtra("service_type", "ST0001");
					it.putExtra("service_name", "法律咨询");
					startActivity(it);
				}
			}
		});
	}

	private void reload() {
		dataList.clear();
		adapter.notifyDataSetChanged();
		loadData();
		getTimeOff();
	}

	private void getTimeOff() {
		HttpUtils_2.get(AppConfig.URL_ROOT_HTTPS + "/service/getServiceUseInfo?serviceType=" + "ST0001", new HttpUtils_2.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String time = "-";
					JSONObject jo = new JSONObject(responseInfo.result);
					if (jo.has("validDate"))
						time = TimeUtils.format(TimeUtils.formatServerTime(jo.optString("validDate")), "yyyy.MM.dd");
					time_off_v.setCount(String.valueOf(jo.optInt("usedAmounttotal", 0) + jo.optInt("usingAmounttotal", 0)),
							String.valueOf(jo.optInt("remainAmounttotal", 0)), jo.optString("serviceTypeUnit", "次"), time);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadData() {
		HttpUtils_2.get(AppConfig.URL_ROOT_HTTPS + "/consultFile/list?skip=" + dataList.size() + "&limit=" + AppConfig.EACH_PAGE_NUM, new HttpUtils_2.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				List<LawConsult> list = JsonUtils.getGson().fromJson(JsonUtils.getItems(response.result), new TypeToken<List<LawConsult>>() {
				}.getType());
				// A short page is the last one: pulling up then stays off.
				hasMore = list != null && list.size() >= AppConfig.EACH_PAGE_NUM;
				if (list != null) {
					dataList.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String msg, boolean netNoconnected) {
				if (!netNoconnected) {
					showToast(dataList.isEmpty() ? "获取失败，请重试" : "获取更多失败，请重试");
				}
			}

			@Override
			public void onCallBack() {
				pull_refresh_lv.onRefreshComplete();
				loadingEmptyView.setParams(false, "暂时没有咨询");
				pull_refresh_lv.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		});
	}

	class LawConsultAdapter extends BaseAdapter {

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
				convertView = getLayoutInflater().inflate(R.layout.item_law_consult, parent, false);
			}
			final LawConsult item = dataList.get(position);
			final boolean call = "call".equals(item.type);
			boolean answered = !TextUtils.isEmpty(item.endTime);
			((TextView) convertView.findViewById(R.id.title_tv)).setText(item.question);
			((TextView) convertView.findViewById(R.id.time_tv)).setText((call ? "电话咨询  " : "文件咨询  ")
					+ TimeUtils.format(TimeUtils.formatServerTime(item.createAt), "yyyy-MM-dd HH:mm"));
			TextView state_tv = (TextView) convertView.findViewById(R.id.state_tv);
			state_tv.setText(answered ? "已回复" : "未回复");
			state_tv.setTextColor(getResources().getColor(answered ? R.color.gray : R.color.red_light));
			View edit_tv = convertView.findViewById(R.id.edit_tv);
			edit_tv.setVisibility(call || answered ? View.GONE : View.VISIBLE);
			edit_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(LawConsultEditUploadAcvitity.class, "law_consult_id", item._id);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (call) {
						startActivity(LawConsultDetailCallAcvitity.class, "law_consult", item);
					} else {
						startActivity(LawConsultDetailFileAcvitity.class, "law_consult_id", item._id);
					}
				}
			});
			return convertView;
		}
	}
}
