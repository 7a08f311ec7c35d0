/*
 * Shows the user's orders on two swipeable pages, unfinished and finished, each a pull-to-refresh
 * list backed by its own OrderAdapter over a shared JSON list. The page views and adapters are
 * created in VPAdapter.instantiateItem. Each screen resume, and each pull on a page, calls
 * initData, which requests one page of orders for a status. initData filters the returned items
 * into unlists or lists and records the server total and the next skip offset. Its callback then
 * stops the refresh spinner, enables pulling in both directions and refreshes the adapter. Tapping
 * an order's action text opens a detail screen, passing the order id and a tag chosen while the
 * row was bound.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.StringUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.PagerSlidingTab;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表
 *
 *
 */
public class OrderActivity extends BaseActivity {

	@ViewInject(R.id.tab_v)
	PagerSlidingTab tab_v;

	@ViewInject(R.id.order_vp)
	ViewPager order_vp;

	/**
	 * Set by instantiateItem for page 0 and page 1; null until the pager has created that page,
	 * which is why the callbacks test them before use.
	 */
	PullToRefreshListView leftView;
	PullToRefreshListView rightView;
	BaseAdapter adapter1;
	BaseAdapter adapter2;
	/**
	 * Created once and reused when the pager recreates a page, so text set by setParams carries
	 * over to the new list.
	 */
	LoadingEmptyView loadingEmptyView1;
	LoadingEmptyView loadingEmptyView2;

	/**
	 * Server totalItems for each status, drawn into the tab titles by getPageTitle.
	 */
	int unfinishCount = 0;
	int finishCount = 0;
	// Orders the server has answered per tab, kept or not: the next page's skip.
	int unfinishFetched = 0;
	int finishFetched = 0;

	/**
	 * Completed orders; read by the adapter built with isFinish true, while unlists holds
	 * uncompleted ones for the other adapter.
	 */
	private List<JSONObject> lists = new ArrayList<JSONObject>();
	private List<JSONObject> unlists = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reloads both statuses from offset 0, so returning from a detail screen
		// rebuilds both lists from fresh data.
		initData("uncompleted", 0, AppConfig.EACH_PAGE_NUM);
		initData("completed", 0, AppConfig.EACH_PAGE_NUM);
	}

	private void initData(final String status, final int skip, int limit) {
		// Skip 0 means a fresh load, so the matching list is emptied and its adapter told at once;
		// any other skip appends to what is already there.
		if(skip==0){
			if(status.equals("uncompleted")){
				unlists.clear();
				if(adapter1!=null)adapter1.notifyDataSetChanged();
			}else{
				lists.clear();
				if(adapter2!=null)adapter2.notifyDataSetChanged();
			}
		}
		
		// Callers only pass "uncompleted" or "completed", and every other branch below tests only
		// for "uncompleted".
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/list?status="+status+"&skip="+skip+"&limit="+limit,
			new HttpUtils.RequestCallback() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						JSONObject json = new JSONObject(response.result);
						JSONArray arr = json.getJSONArray("items");
						// Uncompleted items are kept only if they carry $product; completed ones
						// are kept if they carry $product or $card, since the adapter reads one of
						// those to fill a row.
						for(int i=0;i<arr.length();i++){
							JSONObject jo = arr.getJSONObject(i);
							if(status.equals("uncompleted")){
								if(jo.has("$product")){
									unlists.add(jo);
								}
							}else{
								if(jo.has("$product")||jo.has("$card"))
								lists.add(jo);								
							}
						}
						
						if(status.equals("uncompleted")){
							// totalItems is read after the loop, so if it is missing the kept
							// items stay in the list but the count, the offset and the tab titles
							// are left as they were.
							unfinishCount = json.getInt("totalItems");
							// The offset counts every returned item, kept or not: if 10 come back
							// at skip 0 and 2 lack $product, unlists grows by 8 but the next
							// pull-up asks for skip=10.
							unfinishFetched = skip + arr.length();
						}else{
							finishCount = json.getInt("totalItems");
							finishFetched = skip + arr.length();
						}
						 
						// Called after the counts change because getPageTitle rebuilds both titles
						// from them.
						tab_v.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCallBack() {
					if(status.equals("uncompleted")){
						if(leftView!=null){
							leftView.onRefreshComplete();
							// Pages start in DISABLED mode, so pulling on a page only becomes
							// possible after its first reply.
							leftView.setMode(PullToRefreshBase.Mode.BOTH);
							// Replaces the "fetching" text the empty view was built with by the
							// no-orders text.
							loadingEmptyView1.setParams(false, "没有未完成的订单");						
						}
						// A reply before the pager has made the page leaves the list to instantiateItem.
						if(adapter1==null && leftView!=null){
							adapter1 = new OrderAdapter(false);
							leftView.setAdapter(adapter1);
						}else if(adapter1!=null){
							adapter1.notifyDataSetChanged();							
						}
					}else{
						if(rightView!=null){
							rightView.onRefreshComplete();
							rightView.setMode(PullToRefreshBase.Mode.BOTH);
							loadingEmptyView2.setParams(false, "没有已完成的订单");						
						}
						// A reply before the pager has made the page leaves the list to instantiateItem.
						if(adapter2==null && rightView!=null){
							adapter2 = new OrderAdapter(true);
							rightView.setAdapter(adapter2);
						}else if(adapter2!=null){
							adapter2.notifyDataSetChanged();							
						}						
					}
				}
			});
	}

	private void initViews() {
		// The pager is given its adapter before the tab strip is bound to it.
		order_vp.setAdapter(new VPAdapter());
		tab_v.setViewPager(order_vp);
	}

	@OnClick(R.id.back_btn)
	private void back(View v) {
		onBackPressed();
	}

	class VPAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Fixed at two pages: position 0 shows uncompleted orders and position 1 shows
			// completed ones.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough here.
			return v == (View) o;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title is a label plus the count, and digits matching \d* are coloured: red_light
			// on page 0 and blue_light on page 1, e.g. "未完成 3" with the 3 in red.
			return position == 0 ? StringUtils.getColoredText("未完成 "
					+ unfinishCount, new String[] { "\\d*" },
					new int[] { getResources().getColor(R.color.red_light) })
					: StringUtils.getColoredText("已完成 " + finishCount,
							new String[] { "\\d*" },
							new int[] { getResources().getColor(
									R.color.blue_light) });
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Every call inflates a new list and a new adapter and overwrites the fields, so the
			// callbacks always work on the most recently created page.
			final PullToRefreshListView itemView = (PullToRefreshListView) getLayoutInflater()
					.inflate(R.layout.order_lv, container, false);
			itemView.setMode(PullToRefreshBase.Mode.DISABLED);
			if (position == 0) {
				adapter1 = new OrderAdapter(false);
				leftView = itemView;
				if(loadingEmptyView1==null)loadingEmptyView1 = new LoadingEmptyView(OrderActivity.this, true, "正在获取未完成订单...");
				itemView.setEmptyView(loadingEmptyView1);
				itemView.setAdapter(adapter1);				
			} else {
				adapter2 = new OrderAdapter(true);
				rightView = itemView;
				if(loadingEmptyView2==null)loadingEmptyView2 = new LoadingEmptyView(OrderActivity.this, true, "正在获取已完成订单...");
				itemView.setEmptyView(loadingEmptyView2);
				itemView.setAdapter(adapter2);
			}
			// The page view has to be in the container before it is returned as the key.
			container.addView(itemView, 0);
			
			// 设置刷新监听器
			itemView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				// 下拉
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// The captured position picks the status; pull-down always restarts that
					// status from offset 0.
					if (position == 1) {
						initData("completed", 0, AppConfig.EACH_PAGE_NUM);
					} else {
						initData("uncompleted", 0, AppConfig.EACH_PAGE_NUM);
					}
				}

				// 上拉
				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					if (position == 1) {
						// Pull-up passes the fetched offset as skip to append the next page; if
						// that offset is still 0 it behaves like a pull-down and clears the list.
						initData("completed", finishFetched, AppConfig.EACH_PAGE_NUM);
					} else {
						initData("uncompleted", unfinishFetched, AppConfig.EACH_PAGE_NUM);
					}
				}
			});
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// The fields still point at the removed view until instantiateItem replaces them.
			container.removeView((View) view);
		}
	}

	class OrderModel {
	}

	
	class OrderAdapter extends BaseAdapter {
		/**
		 * Picks which shared list this adapter reads: true for lists (completed), false for
		 * unlists.
		 */
		boolean isFinish = false;

		public OrderAdapter(boolean isFinish) {
			this.isFinish = isFinish;
		}

		@Override
		public int getCount() {
			return isFinish ? lists.size() : unlists.size() ;
		}

		@Override
		public Object getItem(int position) {
			return isFinish ? lists.get(position) : unlists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is inflated.
			ViewHolder vh = null;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_order, parent, false);
				vh = new ViewHolder();
				vh.id_tv = (TextView) view.findViewById(R.id.id_tv);
				vh.content_tv = (TextView) view.findViewById(R.id.content_tv);
				vh.amount_tv = (TextView) view.findViewById(R.id.amount_tv);
				vh.time_tv = (TextView) view.findViewById(R.id.time_tv);
				vh.op_tv = (TextView) view.findViewById(R.id.op_tv);
				vh.pay_type = (TextView) view.findViewById(R.id.pay_type);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			final JSONObject item = (JSONObject) getItem(position);
			try {
				// A missing key throws and jumps to the catch below: the fields not yet set keep
				// the recycled row's old values, and no new click listener is attached.
				vh.id_tv.setText("订单编号：" + item.getString("num"));
				vh.time_tv.setText("下单时间："
						+ TimeUtils.format(
								TimeUtils.formatServerTime(item.getString("createAt")),"yyyy.M.d HH:mm"));
				if(isFinish){
					vh.op_tv.setText("查看订单");
					vh.pay_type.setVisibility(View.VISIBLE);
					// A $card order has no $product, so it gets fixed texts, a zero amount and tag
					// "3" instead of the product lookup.
					if(item.has("$card")){
						vh.content_tv.setText("订单内容：激活L卡");
						vh.content_tv.setVisibility(View.VISIBLE);
						vh.amount_tv.setText("订单金额：0元");
						vh.amount_tv.setVisibility(View.VISIBLE);
						vh.pay_type.setText("付款方式：激活L卡");
						vh.pay_type.setVisibility(View.VISIBLE);
						vh.op_tv.setTag("3");
					}else{
						String nameId = item.getJSONObject("$product").getString("nameId");
						String classify = item.getJSONObject("$product").getString("classify");
						// The op_tv tag becomes the paytype extra on click: "2" for classify
						// PC0002, "1" for any other classify.
						if("PC0002".equals(classify)){
							vh.op_tv.setTag("2");
						}else{
							vh.op_tv.setTag("1");
						}
						if("OS0004".equals(item.get("status"))){//已取消
							vh.pay_type.setText("付款方式：已取消");
						}else{
							// payType "1" and "2" select named methods; any other present value
							// falls to the remittance-proof label, and a missing payType throws.
							if("1".equals(item.getString("payType"))){
								vh.pay_type.setText("付款方式：支付宝");
							}else if("2".equals(item.getString("payType"))){
								vh.pay_type.setText("付款方式：银联支付");
							}else{
								vh.pay_type.setText("付款方式：汇款凭证");
							}
						}
						
						// nameId from the product is the key into options.category whose name is
						// shown as the order content.
						vh.content_tv.setText("订单内容："+item.getJSONObject("$product").getJSONObject("options").getJSONObject("category").getJSONObject(nameId).getString("name"));
						vh.amount_tv.setText("订单金额："+item.getString("amount")+"元");
						vh.amount_tv.setVisibility(View.VISIBLE);
					}
				}else{
					vh.pay_type.setVisibility(View.GONE);
					// A status of OS0001 with a payProof shows awaiting confirmation; any other
					// uncompleted order shows go-to-pay.
					if("OS0001".equals(item.getString("status"))&&item.has("payProof")){
						vh.op_tv.setText("待确认");
					}else{
						vh.op_tv.setText("前往支付");						
					}
					String nameId = item.getJSONObject("$product").getString("nameId");
					String classify = item.getJSONObject("$product").getString("classify");
					if("PC0002".equals(classify)){
						vh.op_tv.setTag("2");
					}else{
						vh.op_tv.setTag("1");
					}
					vh.content_tv.setText("订单内容："+item.getJSONObject("$product").getJSONObject("options").getJSONObject("category").getJSONObject(nameId).getString("name"));
					vh.amount_tv.setText("订单金额："+item.getString("amount")+"元");
					vh.amount_tv.setVisibility(View.VISIBLE);
				}				
				// Colours match the tab titles: blue for finished, red for unfinished.
				vh.op_tv.setTextColor(isFinish ? getResources().getColor(R.color.blue_light)
						: getResources().getColor(R.color.red_light));
				// A new listener is set on every bind so that it captures this row's item rather
				// than the one the recycled view last showed.
				vh.op_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override 
					public void onClick(View v) {
						if(isFinish){
							Intent intent = new Intent(OrderActivity.this,LookOrderDetailAcvitity.class);
							// Both branches send num "0"; only the finished branch also sends
							// payname.
							intent.putExtra("num", "0");
							try {
								intent.putExtra("orderid", item.getString("_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// payname is worked out by the same status and payType rules as the
							// pay_type text, and stays empty if those reads throw.
							String payname ="";
							try {
								if("OS0004".equals(item.get("status"))){//已取消
									payname = "已取消";
								}else{
									try {
										if("1".equals(item.getString("payType"))){
											payname = "支付宝";
										}else if("2".equals(item.getString("payType"))){
											payname = "银联支付";
										}else{
											payname = "汇款凭证";
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}									
								}						
							} catch (JSONException e) {
								e.printStackTrace();
							}
							intent.putExtra("payname", payname);
							// v is op_tv, so this is the "1", "2" or "3" tag set when the row was
							// bound.
							intent.putExtra("paytype", v.getTag().toString());
							startActivity(intent);
						}else{
							Intent intent = new Intent(OrderActivity.this,OrderDetailAcvitity.class);
							intent.putExtra("num", "0");
							try {
								intent.putExtra("orderid", item.getString("_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							intent.putExtra("paytype", v.getTag().toString());
							startActivity(intent);
						}
						
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		class ViewHolder {
			TextView id_tv;
			TextView content_tv;
			TextView pay_type;
			TextView amount_tv;
			TextView time_tv;
			TextView op_tv;
		}

	}
}
