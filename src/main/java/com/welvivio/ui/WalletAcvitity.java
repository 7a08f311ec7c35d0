/*
 * Shows a two-page wallet screen: a tab strip over a pager, where each page is a list with a
 * loading/empty overlay and a balance label sits above. Page 0 is filled from a coupon list
 * request, and page 1 only ever shows a status message. The request's response and the pager's
 * page inflation can happen in either order. So the callbacks null-check the page views, and
 * instantiateItem reads list1 and noCoupons when it builds page 0. Whichever of the two runs
 * second brings the page up to date.
 */
package com.welvivio.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.StringUtils;
import com.welvivio.widget.CardView;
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

public class WalletAcvitity extends BaseActivity {
	
	@ViewInject(R.id.left_tv)
	TextView left_tv;
	
	@ViewInject(R.id.tab_v)
	PagerSlidingTab tab_v;
	
	@ViewInject(R.id.wallet_vp)
	ViewPager wallet_vp;
	
	/**
	 * Page 0 and page 1 views, reassigned each time the pager inflates a page, so they stay null
	 * until that page is first built.
	 */
	ListView listview1;
	ListView listview2;
	LoadingEmptyView loadingEmptyView1;
	LoadingEmptyView loadingEmptyView2;
	/**
	 * Coupon JSON objects backing WalletAdapter1; list2 backs WalletAdapter2.
	 */
	List<JSONObject> list1 = new ArrayList<JSONObject>();
	List<JSONObject> list2 = new ArrayList<JSONObject>();
	
	BaseAdapter adapter1;
	BaseAdapter adapter2;
	/** Set when the coupon load ends without coupons, for a page 0 inflated after that. */
	boolean noCoupons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		
		initViews();
		loadData1();
		loadData2();
	}

	private void initViews() {
		wallet_vp.setAdapter(new VPAdapter());
		tab_v.setViewPager(wallet_vp);
		
		Resources res = getResources();
		// The balance label is built from three segments (caption, amount, unit), each paired with
		// one of the three colors; the amount shown here is the literal 0.
		left_tv.setText(StringUtils.getColoredText(new String[]{"账户余额\n","0"," 元"}, res.getColor(R.color.gray), res.getColor(R.color.black_light), res.getColor(R.color.white)));
		
	}

	private void loadData1() {
		String url = AppConfig.URL_ROOT_HTTPS + "/activateCard/getList";
		HttpUtils.get(url, new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					Log.i("loga", "json = "+json);
					JSONArray arr = json.getJSONArray("items");
					Log.i("loga", "arr = "+arr);
					// An empty "items" array is routed through onFailure, so an empty result and a
					// failed request both end with noCoupons set and the empty message shown.
					if(arr.length()==0){
						onFailure("", false);
						return;
					}
					// Page 0 may not be inflated yet; in that case instantiateItem later sees the
					// filled list1 and hides the overlay itself.
					if(loadingEmptyView1!=null)loadingEmptyView1.setVisibility(View.GONE);
					// Items are appended, not replacing earlier ones; loadData1 is only called
					// from onCreate.
					for(int i=0;i<arr.length();i++){
						list1.add(arr.getJSONObject(i));
					}
					if(listview1!=null){
						if(adapter1==null){
							adapter1 = new WalletAdapter1();
							listview1.setAdapter(adapter1);
						}else adapter1.notifyDataSetChanged();
					}
				}catch (JSONException e) {
					// A malformed response is treated like an empty one; items already appended
					// before the bad element stay in list1.
					e.printStackTrace();
					onFailure("", false);
					return;
				}
			}

			@Override
			public void onFailure(String err, boolean pop) {
				// Set before touching views so that a page 0 inflated after this callback shows
				// the empty message instead of the loading state.
				noCoupons = true;
				if(loadingEmptyView1!=null){
					loadingEmptyView1.setVisibility(View.VISIBLE);
					loadingEmptyView1.setParams(false, "您还没有优惠券");
				}
			}
			
		});
	}

	private void loadData2() {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Page 1 may not exist yet when this runs, in which case its overlay keeps the
				// loading state set in instantiateItem.
				if(loadingEmptyView2!=null){
					loadingEmptyView2.setVisibility(View.VISIBLE);
					loadingEmptyView2.setParams(false, "即将开放");
				}
			}
			
		},1000);
		
	}

	@OnClick(R.id.back_tv)
	public void back(View v){
		onBackPressed();
	}
	
	class VPAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return position==0?"优惠券":"托管师费";
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}
		
	    @Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	    	// A fresh layout is inflated on every call and the page fields are overwritten, so
	    	// later callbacks update whichever page view was built most recently.
	    	ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.wallet_common_lv, container, false);
	        if(position==0){
	        	listview1 = (ListView) view.findViewById(R.id.list_lv);
	        	loadingEmptyView1 = (LoadingEmptyView) view.findViewById(R.id.loading_empty_v);
	        	if(list1.isEmpty()){
	        		loadingEmptyView1.setVisibility(View.VISIBLE);
	        		// The first argument is true while waiting and false once the load has ended
	        		// empty. For example, a failure before page 0 exists gives setParams(false,
	        		// "您还没有优惠券").
	        		loadingEmptyView1.setParams(!noCoupons, noCoupons ? "您还没有优惠券" : "正在获取内容..");
	        	}
	        	else loadingEmptyView1.setVisibility(View.GONE);
	        	// A new adapter is needed because the ListView is new; it reads list1 directly, so
	        	// any items already loaded appear immediately.
	        	adapter1 = new WalletAdapter1();
		    	listview1.setAdapter(adapter1);
	        }else{
	        	listview2 = (ListView) view.findViewById(R.id.list_lv);
	        	loadingEmptyView2 = (LoadingEmptyView) view.findViewById(R.id.loading_empty_v);
	        	loadingEmptyView2.setParams(true, "正在获取内容..");
	        	if(list2.isEmpty()){
	        		loadingEmptyView2.setVisibility(View.VISIBLE);
	        		loadingEmptyView2.setParams(true, "正在获取内容..");
	        	}
	        	else loadingEmptyView2.setVisibility(View.GONE);
	        	adapter2 = new WalletAdapter2();
		    	listview2.setAdapter(adapter2);
	        }
	    	// Inserted at index 0 of the container; the same view object is returned as the page
	    	// key that isViewFromObject compares against.
	    	container.addView(view,0);
	        return view;  
	    }  
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {  
	        container.removeView((View)object);  
	    }  
		
	}
	
	class WalletAdapter1 extends BaseAdapter{

		@Override
		public int getCount() {
			return list1.size();
		}

		@Override
		public Object getItem(int position) {
			return list1.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// Rows are recycled through convertView; the youhui_lv layout's root is cast to
				// CardView below.
				convertView = getLayoutInflater().inflate(R.layout.youhui_lv, parent,false);
			}
			JSONObject item = (JSONObject) getItem(position);
			// A "valid" of 1 passes false as the fourth argument, and any other value or a missing
			// key passes true. A missing required key throws before setParams runs, so a recycled
			// row keeps its previous content.
			try {
				((CardView) convertView).setParams(
						item.getInt("couponInfo"),
						item.getString("cardId"),
						item.getString("activationEndDate"),
						item.optInt("valid", 0)==1?false:true,
						item.getString("couponType"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Binds rows the same way as WalletAdapter1, but over list2.
	 */
	class WalletAdapter2 extends BaseAdapter{

		@Override
		public int getCount() {
			return list2.size();
		}

		@Override
		public Object getItem(int position) {
			return list2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.youhui_lv, parent,false);
			}
			JSONObject item = (JSONObject) getItem(position);
			try {
				((CardView) convertView).setParams(
						item.getInt("couponInfo"),
						item.getString("cardId"),
						item.getString("activationEndDate"),
						item.optInt("valid", 0)==1?false:true,
						item.getString("couponType"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}

}
