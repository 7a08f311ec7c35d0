/*
 * Shows the legal-services home screen with five service tiles, an expiry line, red "new" dots and
 * a menu badge. Each onResume posts a reminder request that drives the dots and badge. When logged
 * in, it also refreshes the expiry date and the per-service totals. resetViews spreads those
 * totals into service1 to service5 and the tile labels, and the gotoBuy* handlers later read the
 * same fields to choose between a service screen and a purchase screen.
 */
package com.welvivio.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawService;
import com.welvivio.util.ApiUtils;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.BottomMenuView;
import com.welvivio.widget.ServiceCallDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StewardActivity extends BaseActivity {
	
	@ViewInject(R.id.top_pic_rl)
	View top_pic_rl;
	@ViewInject(R.id.time_off_tv)
	TextView time_off_tv;
	@ViewInject(R.id.law_consult_op_tv)
	TextView law_consult_op_tv;
	@ViewInject(R.id.smart_agreement_op_tv)
	TextView smart_agreement_op_tv;
	@ViewInject(R.id.agreement_verify_op_tv)
	TextView agreement_verify_op_tv;
	@ViewInject(R.id.lawyer_letter_op_tv)
	TextView lawyer_letter_op_tv;
	@ViewInject(R.id.law_train_op_tv)
	TextView law_train_op_tv;
	@ViewInject(R.id.menu_v)
	BottomMenuView menu_v;
	@ViewInject(R.id.has_new_red_1)
	ImageView has_new_red_1;
	@ViewInject(R.id.has_new_red_2)
	ImageView has_new_red_2;
	@ViewInject(R.id.has_new_red_3)
	ImageView has_new_red_3;
	
	List<LawService> serviceList;
	/**
	 * Filled by resetViews by serviceType: service1 ST0001, service2 ST0003, service3 ST0004,
	 * service4 ST0002, service5 ST0005. Each stays null until a totals response lists its type,
	 * and the buy handlers treat null as no quota.
	 */
	LawService service1;
	LawService service2;
	LawService service3;
	LawService service4;
	LawService service5;

	/**
	 * Created on the first call tap and reused afterwards.
	 */
	Dialog callDialog;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_steward);
		getLastService();
		initViews();
		// WoStewardActivity's service tiles pass "num" to open that tile's screen.
		switch (getIntent().getIntExtra("num", -1)) {
		// Values 0 to 3 open consult, smart agreement, agreement verify and lawyer letter; -1 and
		// any other value stay here. Passing null as the View works because no goto* method reads
		// it.
		case 0: gotoLawConsult(null); break;
		case 1: gotoSmartAgreement(null); break;
		case 2: gotoAgreementVerify(null); break;
		case 3: gotoLawyerLetter(null); break;
		}
	}
	/**
	 * Items are appended in response order and the list is never cleared.
	 */
	List<JSONObject> serviceJsonList = new ArrayList<JSONObject>();
	// Collects the last service items; the parsed values are not used further yet.
	private void getLastService(){
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/service/getLastservice", new HttpUtils.RequestCallback() {
			
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				JSONObject jo;
				try {
					jo = new JSONObject(response.result);
					// A missing "items" array or a non-object element throws JSONException, which
					// is logged and stops the loop, keeping the items already added.
					JSONArray arr = jo.getJSONArray("items");
					for(int i=0; i<arr.length(); i++){
						JSONObject o = arr.getJSONObject(i);
						serviceJsonList.add(o);
						arr.optString(i, "validDate");
					}
					
					if(!serviceJsonList.isEmpty()){
						serviceJsonList.get(0).getJSONArray("validDate");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String msg, boolean isServerResp) {
				
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Repeating the schemaArray[] key sends the three schemas as one array parameter; this
		// request goes out on every resume, logged in or not.
		RequestParams params = new RequestParams();
		params.addBodyParameter("schemaArray[]", "contractAudit");
		params.addBodyParameter("schemaArray[]", "letter");
		params.addBodyParameter("schemaArray[]", "contract");
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS+"/app/remind/get", params, new HttpUtils.RequestCallback() {
			
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				SharedPrefUtils.getInt("contractAudit", 0);
				SharedPrefUtils.getInt("letter", 0);
				SharedPrefUtils.getInt("contract", 0);
				
				try {
					JSONObject jo = new JSONObject(response.result);
					// Each count drives one dot: contractAudit drives has_new_red_2, letter drives
					// has_new_red_3 and contract drives has_new_red_1; a missing key counts as 0
					// and hides its dot.
					int contractAudit = jo.optInt("contractAudit",0);
					if(contractAudit>0){
						has_new_red_2.setVisibility(View.VISIBLE);
					}else{
						has_new_red_2.setVisibility(View.GONE);
					}
					
					int letter = jo.optInt("letter",0);
					if(letter>0){
						has_new_red_3.setVisibility(View.VISIBLE);
					}else{
						has_new_red_3.setVisibility(View.GONE);
					}
					
					int contract = jo.optInt("contract",0);
					if(contract>0){
						has_new_red_1.setVisibility(View.VISIBLE);
					}else{
						has_new_red_1.setVisibility(View.GONE);
					}
					
					// For example, contract 0, contractAudit 2 and letter 0 sum to 2 and turn the
					// badge on; all zeros turn it off.
					if(contract+contractAudit+letter>0){
						menu_v.setStewardHasNew(true);
					}else{
						menu_v.setStewardHasNew(false);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String msg, boolean isServerResp) {
				
			}
		}) ;
		
		if (DataHolder.getInstance().isLogin()) {
			// Cleared first so a stale date is not shown while getTimeOff is pending.
			time_off_tv.setText("");
			getTimeOff();
			getAllCount();
			getRemind();
		}else{
			time_off_tv.setText("服务有效期：您尚未登录");
		}
	}
	@SuppressLint("NewApi")
	private void initViews() {
		// Keeps the header at 557/1920 of the screen height; multiplying first avoids integer
		// truncation, e.g. 1280 px gives 1280*557/1920 = 371, while 557/1920 alone is 0.
		setLayoutHeight(top_pic_rl, DeviceUtils.getScreenHeight(this)*557/1920);
		// View.setAlpha exists only from API 11, so older devices fade just the background; 153 of
		// 255 matches 0.6.
		if(ApiUtils.hasApi11()){
			time_off_tv.setAlpha(0.6f);
		}else{
			time_off_tv.getBackground().setAlpha(153);
		}
		menu_v.setParams(this, 2);
	}
	/**
	 * Needs serviceList non-null. A remainAmounttotal of 0 or less labels the tile "购买", otherwise
	 * "开始服务" ("查看" for ST0005). A later entry of the same type overwrites an earlier one, and
	 * absent types keep their field and label.
	 */
	private void resetViews() {
		for(LawService s:serviceList){
			if("ST0001".equals(s.serviceType)){
				service1 = s;
				law_consult_op_tv.setText(s.remainAmounttotal<=0?"购买":"开始服务");
			}
			if("ST0003".equals(s.serviceType)){
				service2 = s;
				smart_agreement_op_tv.setText(s.remainAmounttotal<=0?"购买":"开始服务");
			}
			if("ST0004".equals(s.serviceType)){
				service3 = s;
				agreement_verify_op_tv.setText(s.remainAmounttotal<=0?"购买":"开始服务");
			}
			if("ST0002".equals(s.serviceType)){
				service4 = s;
				lawyer_letter_op_tv.setText(s.remainAmounttotal<=0?"购买":"开始服务");
			}
			if("ST0005".equals(s.serviceType)){
				service5 = s;
				law_train_op_tv.setText(s.remainAmounttotal<=0?"购买":"查看");
			}
		}
	}
	/**
	 * An empty body shows "-", otherwise the server time is reformatted as yyyy.MM.dd; a failure
	 * blanks the line.
	 */
	private void getTimeOff() {
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getLastFalvManager", new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				time_off_tv.setText("服务有效期："+(TextUtils.isEmpty(response.result)?"-":TimeUtils.format(TimeUtils.formatServerTime(response.result), "yyyy.MM.dd")));
			}

			@Override
			public void onFailure(String msg, boolean isServerResp) {
				time_off_tv.setText("");
			}
		});
	}
	/**
	 * serviceList is replaced even by a null or empty result, but fields and labels refresh only
	 * for a non-empty list.
	 */
	private void getAllCount(){
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/sumList", new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				serviceList = JsonUtils.getGson().fromJson(response.result, new TypeToken<List<LawService>>() {}.getType());
				if(serviceList!=null&&!serviceList.isEmpty()){
					resetViews();
				}
			}

			@Override
			public void onFailure(String msg, boolean isServerResp) {
			}
		});
	}
	/**
	 * "user_login" reloads the expiry date and totals but not the reminders, and "steward_has_new"
	 * only turns the badge on; other strings are ignored.
	 */
	public void onEvent(String str){
		if("user_login".equals(str)){
			getTimeOff();
			getAllCount();
		}else if("steward_has_new".equals(str)){
			menu_v.setStewardHasNew(true);
		}
			
	}
	
	@OnClick(R.id.back_iv)
	public void back(View v) {
		onBackPressed();
	}
	
	@OnClick(R.id.call_rl)
	public void callService(View v){
		if(callDialog==null){
			callDialog = new ServiceCallDialog(this);
		}
		callDialog.show();
	}
	
	@OnClick(R.id.buy_tv)
	public void gotoBuy(View v) {
		startActivity(BuyPackageActivity.class);
	}
	
	/**
	 * Logged-in users open the service; others get SubAboutAcvitity, where res_id also picks the
	 * service type for its buy button.
	 */
	@OnClick(R.id.law_consult_rl)
	public void gotoLawConsult(View v){
		if (DataHolder.getInstance().isLogin()) {
			startActivity(LawConsultAcvitity.class);
		}else{
			Intent it = new Intent(this, SubAboutAcvitity.class);
			it.putExtra("res_id", R.drawable.flzx);
			it.putExtra("title", "法律咨询");
			startActivity(it);
		}
	}
	/**
	 * Logged-out users go straight to the ST0001 purchase screen. Otherwise, when isLogin(this)
	 * holds, a known quota above 0 opens the send screen, while a null service1 or a quota of 0 or
	 * less opens purchase. If isLogin(this) is false, nothing starts.
	 */
	@OnClick(R.id.law_consult_op_tv)
	public void gotoBuyLawConsult(View v){
		if (!DataHolder.getInstance().isLogin()) {
			Intent it = new Intent(this, BuySubpackageActivity.class);
			it.putExtra("service_type", "ST0001");
			it.putExtra("service_name", "法律咨询");
			startActivity(it);
		} else if (DataHolder.getInstance().isLogin(this)) {
			if(service1!=null&&service1.remainAmounttotal>0){
				startActivity(LawConsultSendAcvitity.class);
			}else{
				Intent it = new Intent(this, BuySubpackageActivity.class);
				it.putExtra("service_type", "ST0001");
				it.putExtra("service_name", "法律咨询");
				startActivity(it);
			}
		}
	}
	
	@OnClick(R.id.smart_agreement_rl)
	public void gotoSmartAgreement(View v){
		if(DataHolder.getInstance().isLogin()){
			startActivity(SmartAgreementAcvitity.class);
		}else{
			Intent it = new Intent(this, SubAboutAcvitity.class);
			it.putExtra("res_id", R.drawable.htqc);
			it.putExtra("title", "合同起草");
			startActivity(it);
		}
	}
	/**
	 * Same flow as gotoBuyLawConsult with ST0003 and service2.
	 */
	@OnClick(R.id.smart_agreement_op_tv)
	public void gotoBuySmartAgreement(View v){
		if (!DataHolder.getInstance().isLogin()) {
			Intent it = new Intent(this, BuySubpackageActivity.class);
			it.putExtra("service_type", "ST0003");
			it.putExtra("service_name", "合同起草");
			startActivity(it);
		} else if (DataHolder.getInstance().isLogin(this)) {
			if(service2!=null&&service2.remainAmounttotal>0){
				startActivity(SmartAgreementSelectAcvitity.class);
			}else{
				Intent it = new Intent(this, BuySubpackageActivity.class);
				it.putExtra("service_type", "ST0003");
				it.putExtra("service_name", "合同起草");
				startActivity(it);
			}
		}
	}
	
	@OnClick(R.id.agreement_verify_rl)
	public void gotoAgreementVerify(View v){
		if(DataHolder.getInstance().isLogin()){
			startActivity(AgreementVerifyAcvitity.class);
		}else{
			Intent it = new Intent(this, SubAboutAcvitity.class);
			it.putExtra("res_id", R.drawable.htsh);
			it.putExtra("title", "合同审核");
			startActivity(it);
		}
	}
	/**
	 * Same flow with ST0004 and service3.
	 */
	@OnClick(R.id.agreement_verify_op_tv)
	public void gotoBuyAgreementVerify(View v){
		if(!DataHolder.getInstance().isLogin()){
			Intent it = new Intent(this, BuySubpackageActivity.class);
			it.putExtra("service_type", "ST0004");
			it.putExtra("service_name", "合同审核");
			startActivity(it);
		}else if(DataHolder.getInstance().isLogin(this)){
			if(service3!=null&&service3.remainAmounttotal>0){
				startActivity(AgreementVerifyCommitAcvitity.class);
			}else{
				Intent it = new Intent(this, BuySubpackageActivity.class);
				it.putExtra("service_type", "ST0004");
				it.putExtra("service_name", "合同审核");
				startActivity(it);
			}
		}
	}
	
	@OnClick(R.id.lawyer_letter_rl)
	public void gotoLawyerLetter(View v){
		if(DataHolder.getInstance().isLogin()){
			startActivity(LawyerLetterAcvitity.class);
		}else{
			Intent it = new Intent(this, SubAboutAcvitity.class);
			it.putExtra("res_id", R.drawable.flsh);
			it.putExtra("title", "发律师函");
			startActivity(it);
		}
	}
	/**
	 * Same flow with ST0002 and service4.
	 */
	@OnClick(R.id.lawyer_letter_op_tv)
	public void gotoBuyLawyerLetter(View v){
		if (!DataHolder.getInstance().isLogin()) {
			Intent it = new Intent(this, BuySubpackageActivity.class);
			it.putExtra("service_type", "ST0002");
			it.putExtra("service_name", "发律师函");
			startActivity(it);
		} else if (DataHolder.getInstance().isLogin(this)) {
			if(service4!=null&&service4.remainAmounttotal>0){
				startActivity(LawyerLetterSendAcvitity.class);
			}else{
				Intent it = new Intent(this, BuySubpackageActivity.class);
				it.putExtra("service_type", "ST0002");
				it.putExtra("service_name", "发律师函");
				startActivity(it);
			}
		}
	}
	
	/**
	 * Passes no res_id, so SubAboutAcvitity uses its default image and the buy choices tied to it.
	 */
	@OnClick(R.id.law_train_rl)
	public void gotoLawTrain(View v){
		Intent it = new Intent(this, SubAboutAcvitity.class);
		it.putExtra("title", "法律培训");
		startActivity(it);
	}
	/**
	 * Same flow with ST0005 and service5.
	 */
	@OnClick(R.id.law_train_op_tv)
	public void gotoBuyLawTrain(View v){
		if(!DataHolder.getInstance().isLogin()){
			Intent it = new Intent(this, BuySubpackageActivity.class);
			it.putExtra("service_type", "ST0005");
			it.putExtra("service_name", "法律培训");
			startActivity(it);
		}else if(DataHolder.getInstance().isLogin(this)){
			if(service5!=null&&service5.remainAmounttotal>0){
				startActivity(LawTrainAcvitity.class);
			}else{
				Intent it = new Intent(this, BuySubpackageActivity.class);
				it.putExtra("service_type", "ST0005");
				it.putExtra("service_name", "法律培训");
				startActivity(it);
			}
		}
	}

}
