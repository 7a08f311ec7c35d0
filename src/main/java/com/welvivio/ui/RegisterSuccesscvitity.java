/*
 * Shows the membership card created at registration, read from the card_info JSON extra, and lists
 * its services. Each entry of serviceTypesInfo is joined with the serviceOptions object under its
 * serviceType key to make a name/value row in dataList, which SVAdapter displays. Separately, a
 * GET request fills time_tv with the validDate of the first item returned. Both the back icon and
 * the open button go to MainActivity and close this screen.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.CardView;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSuccesscvitity extends BaseActivity {

	@ViewInject(R.id.card_v)
	CardView card_v;
	@ViewInject(R.id.card_lv)
	ListView card_lv;
	@ViewInject(R.id.time_tv)
	TextView time_tv;
	@ViewInject(R.id.mobile_tv)
	TextView mobile_tv;
	
	/**
	 * Rows holding name and val, built once in initViews and read directly by the adapter.
	 */
	List<JSONObject> dataList = new ArrayList<JSONObject>();
	/**
	 * Items of the last-service reply, kept in reply order; only the first one is read.
	 */
	List<JSONObject> serviceList = new ArrayList<JSONObject>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_success);
		
		// Here the request is only started. Any exception while parsing card_info, such as a
		// missing extra or key, skips the rest of initViews and is only printed.
		try {
			getTimeRegister();
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() throws Exception{
		JSONObject jo = new JSONObject(getIntent().getStringExtra("card_info"));
		long time = TimeUtils.formatServerTime(jo.optString("serviceValidate"));
		
		//服务内容
		JSONArray ja1 = jo.optJSONArray("serviceTypesInfo");
		JSONObject jo1 = jo.optJSONObject("serviceOptions");
		
		// Entries that are not objects, lack a serviceType, or have no matching option are
		// skipped.
		for(int i=0;i<ja1.length();i++){
			JSONObject joo = ja1.optJSONObject(i);
			if(joo != null){
				String quantity = joo.optString("quantity");
				String serviceType = joo.optString("serviceType");
				if(!TextUtils.isEmpty(serviceType)){
					JSONObject joo1 = jo1.optJSONObject(serviceType);
					if(joo1 != null){
						JSONObject jj = new JSONObject();
						jj.put("name", joo1.optString("name"));
						// This is plain concatenation: quantity "3" with option value "x" gives
						// "3x".
						jj.put("val", quantity + joo1.optString("value"));
						dataList.add(jj);
					}
				}
			}
		}
		
		
		// couponType is read with getString, so a reply without it throws before the adapter is
		// set.
		card_v.setParamsFromMeng(
				jo.optInt("couponInfo"), 
				jo.optString("cardId"),
				TimeUtils.format(time, "yyyy.MM.dd"),
				false,
				jo.getString("couponType"));
		card_v.setUsedShow(false);
		
		// dataList is complete before the adapter is attached, so no change notification is
		// needed.
		card_lv.setAdapter(new SVAdapter());
		
	}
	
	@OnClick(R.id.back_iv)
	public void back(View v){
			// Going back opens MainActivity rather than returning to the register screen, which
			// has already finished.
			startActivity(MainActivity.class);
		finish();
	}
	
	@OnClick(R.id.open_bt)
	private void open(View v){
		startActivity(MainActivity.class);
		finish();
	}
	private void getTimeRegister(){
		
		  HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/service/getLastservice",new HttpUtils.RequestCallback() {
					
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						
						try {
							JSONObject jo = new JSONObject(response.result);
							JSONArray arr = jo.getJSONArray("items");
							for (int i = 0; i < arr.length(); i++) {
								serviceList.add(arr.getJSONObject(i));
								arr.optString(i, "validDate");
							}
							// validDate is parsed as a long and shown in yyyy.MM.dd form.
							String time = serviceList.get(0).getString("validDate");
							time_tv.setText(TimeUtils.format(Long.parseLong(time), "yyyy.MM.dd"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onFailure(String error, boolean catched) {
						
						// On failure the date field is left empty.
						time_tv.setText("");
					}
					
		});	
	}
	
	class SVAdapter extends BaseAdapter{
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
			ViewHolder vh;
			// Recycled rows reuse the holder stored in their tag instead of looking up their views
			// again.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_card_success, parent, false);
				vh = new ViewHolder();
				vh.name_tv = (TextView)convertView.findViewById(R.id.name_tv);
				vh.val_tv = (TextView)convertView.findViewById(R.id.val_tv);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			
			JSONObject jo = (JSONObject)getItem(position);
			vh.name_tv.setText(jo.optString("name"));
			vh.val_tv.setText(jo.optString("val"));
			
			return convertView;
		}
		
		class ViewHolder{
			TextView val_tv;
			TextView name_tv;
		}
	}
}
