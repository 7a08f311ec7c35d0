/*
 * Lets the user build a contract category chain and then creates a drafting order on the server.
 * The chain is a top side, a type, an optional sub-type and an optional role, picked step by step,
 * through search shortcuts, or loaded from a record being edited. loadData fetches the category
 * list, and dealCates sorts it into DataHolder off the UI thread; only then does resetViews fill
 * the screen from any record being edited. Each picker is a started activity whose result reaches
 * onActivityResult, which writes the chosen Category into a fixed slot of cateList and shows or
 * hides the sub-type and role rows. gotoNextStep checks cateList against the visible rows, then
 * doSubmit, checkAdd and doAdd run in that order: an optional template lookup, a confirmation
 * dialog, then the create request.
 */
package com.welvivio.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Category;
import com.welvivio.entity.CategorySearch;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.OneButtonDialog;
import com.welvivio.widget.ServiceCallDialog;
import com.welvivio.widget.SpeechEditText;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class SmartAgreementSelectAcvitity extends BaseActivity {
	@ViewInject(R.id.search_tv)
	View search_tv;
	@ViewInject(R.id.cate2_ll)
	View cate2_ll;
	@ViewInject(R.id.role_ll)
	View role_ll;
	@ViewInject(R.id.cate_tv)
	TextView cate_tv;
	@ViewInject(R.id.cate1_tv)
	TextView cate1_tv;
	@ViewInject(R.id.cate2_tv)
	TextView cate2_tv;
	@ViewInject(R.id.role_tv)
	TextView role_tv;
	@ViewInject(R.id.demand_ll)
	View demand_ll;
	@ViewInject(R.id.sousuo_id)
	LinearLayout sousuo_id;
	@ViewInject(R.id.shijian_id)
	LinearLayout shijian_id;
	@ViewInject(R.id.dingzhi)
	LinearLayout dingzhi;
	@ViewInject(R.id.demand_et)
	SpeechEditText demand_et;
	@ViewInject(R.id.keyword_et)
	EditText keyword_et;
	@ViewInject(R.id.step_iv)
	View step_iv;
	@ViewInject(R.id.cate_tv_gere)
	LinearLayout cate_tv_gere;
	@ViewInject(R.id.cate_tv_qiye)
	LinearLayout cate_tv_qiye;
	@ViewInject(R.id.cate_tv_gere_1)
	TextView cate_tv_gere_1;
	@ViewInject(R.id.cate_tv_qiye_1)
	TextView cate_tv_qiye_1;

	List<Category> dataList = new ArrayList<Category>();
	/**
	 * Filled only by loadSearchKeys.
	 */
	List<String> searchKeys = new ArrayList<String>();
	@ViewInject(R.id.next_tv)
	TextView next_tv;

	/**
	 * Shared by loadData, which replaces it with a new dialog each time its request starts, and by
	 * doAdd, which creates one only if none exists yet.
	 */
	LoadingDialog loadingDialog;
	OneButtonDialog errorDialog;
	BaseDialog buyDialog;
	Dialog callDialog;

	/**
	 * Record passed in through the smart_info_edit extra and loaded by resetViews. While it is
	 * set, gotoNextStep skips checks and submission and forwards a copy to the next screen. It
	 * then clears the field, so a second tap falls through to the other paths.
	 */
	SmartAgreement smartAgreementEdit;

	boolean hasNoCate2 = true;
	/**
	 * Selection chain by position: 0 is the top side, 1 the type, and 2 the sub-type when cate2_ll
	 * is shown. The role sits at 3 after a sub-type or at 2 without one. The pickers trim the list
	 * before launching and onActivityResult sets or appends the returned slot, so the request
	 * builders can index it directly.
	 */
	List<Category> cateList = new ArrayList<Category>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_select);

		// step_iv gets 13.8% of the screen height; for example 1920 px gives (int)264.96 = 264.
		setLayoutHeight(step_iv, (int)(DeviceUtils.getScreenHeight(this)*0.138));
		// When cate1_tv still shows the placeholder, the cate_tv_qiye side is preselected: its
		// styling is applied and slot 0 is seeded with the NW102QY category. This seeding also
		// gives dealCates the slot 0 it later overwrites with set, once the category map has been
		// stored.
		if (cate1_tv.getText().equals("请选择")) {
			DataHolder.getInstance().isSmartAgreementSelectChanged = true;
			cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_1);
			cate_tv_gere_1.setTextColor(Color.parseColor("#000000"));
			cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_4);
			cate_tv_qiye_1.setTextColor(Color.parseColor("#ffffff"));

			topCategoryId = "NW102QY";
			cateList = new ArrayList<Category>(Collections.singletonList(DataHolder.getInstance().getCategory(topCategoryId)));
			cate1_tv.setText("请选择");
			cate2_tv.setText("请选择");
			role_tv.setText("请选择");
		}
		// resetViews runs only after this request's list has been stored, because it resolves ids
		// through DataHolder.
		loadData();
	}

	/**
	 * The service dialog is built on the first tap and reused after that.
	 */
	@OnClick(R.id.call_service_tv)
	public void callService(View view){
		if (callDialog == null) {
			callDialog = new ServiceCallDialog(this);
		}
		callDialog.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Stores this instance in the shared DataHolder on every resume.
		DataHolder.getInstance().smartAgreementSelectActivity = this;
	}

	@Override
	public void finish() {
		// The change flag is lowered whenever the screen finishes. This includes the finish calls
		// from doAdd, from the error dialog and from resetViews.
		super.finish();
		DataHolder.getInstance().isSmartAgreementSelectChanged = false;
	}

	@OnClick(R.id.back_iv)
	private void back(View view) {
		onBackPressed();
	}
	
	/**
	 * Each shortcut button opens the search result screen with a fixed keyword under request code
	 * 0. Its answer is therefore handled by the code-0 rebuild in onActivityResult.
	 */
	@OnClick(R.id.search_hun)
	private void gotoSearchhun(View view){
		String search_key = "离婚";
		Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
		it.putExtra("search_key", search_key);
		startActivityForResult(it, 0);

	}
	
	
	@OnClick(R.id.search_jia)
	private void gotoSearchjia(View view){
		String search_key = "租赁";
		Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
		it.putExtra("search_key", search_key);
		startActivityForResult(it, 0);
	}
	
	@OnClick(R.id.search_gu)
	private void gotoSearchgu(View view){
		String search_key = "股权";
		Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
		it.putExtra("search_key", search_key);
		startActivityForResult(it, 0);
	}
	
	@OnClick(R.id.search_jin)
	private void gotoSearchjin(View view){
		String search_key = "劳动";
		Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
		it.putExtra("search_key", search_key);
		startActivityForResult(it, 0);
	}
	
	@OnClick(R.id.search_zu)
	private void gotoSearchzu(View view){
		String search_key = "买卖";
		Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
		it.putExtra("search_key", search_key);
		startActivityForResult(it, 0);
	}
	
	
	/**
	 * Also uses request code 0, so a category chosen on the search screen rebuilds the whole
	 * selection.
	 */
	@OnClick(R.id.search_tv)
	private void gotoSearchHistory(View view) {
		startActivityForResult(new Intent(this, SmartAgreementSearchAcvitity.class), 0);
	}

	/**
	 * The custom drafting screen also reports back under request code 0.
	 */
	@OnClick(R.id.dingzhi)
	private void gotoDingzhi(View view){
		Intent it = new Intent(this, SmartAgreementSelectDingAcvitity.class);
		startActivityForResult(it, 0);
	}


	@OnClick(R.id.search_iv)
	private void gotoSearch(View view) {
		// An empty field only shows a toast. Otherwise the text is sent, and the field is cleared
		// right after the launch.
		if (keyword_et.length() == 0) {
			showToast("请输入关键字");
		} else {
			String search_key = keyword_et.getText().toString();
			Intent it = new Intent(this, SmartAgreementSearchResultAcvitity.class);
			it.putExtra("search_key", search_key);
			startActivityForResult(it, 0);
			keyword_et.setText("");
		}
	}

	/**
	 * Replaces searchKeys with the JSON list saved in shared preferences under smart_sreach_keys.
	 */
	private void loadSearchKeys(){
		String keys = SharedPrefUtils.getString("smart_sreach_keys", "");
		// No stored keys gives "", which Gson turns into null. The null check then leaves
		// searchKeys empty.
		List<String> list = JsonUtils.getGson().fromJson(keys, new TypeToken<List<String>>() {
		}.getType());
		searchKeys.clear();
		if (list != null) {
			searchKeys.addAll(list);
		}
	}
	
	
	@OnClick(R.id.cate_tv_gere)
	private void gotoSelectCateGe(View view) {
		// Picks the cate_tv_gere side. It swaps the two buttons' drawables and text colours, sets
		// topCategoryId to NW101GR and resets every label to the placeholder.
		DataHolder.getInstance().isSmartAgreementSelectChanged = true;
		cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_2);
		cate_tv_gere_1.setTextColor(Color.parseColor("#ffffff"));
		cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_3);
		cate_tv_qiye_1.setTextColor(Color.parseColor("#000000"));
		topCategoryId = "NW101GR";
		// The chosen side alone starts the chain again, so stale type, target and role entries
		// are not kept.
		cateList = new ArrayList<Category>(Collections.singletonList(DataHolder.getInstance().getCategory(topCategoryId)));
		cate1_tv.setText("请选择");
		cate2_tv.setText("请选择");
		role_tv.setText("请选择");
		// With both rows hidden, the checks in gotoNextStep and the index choices in doSubmit
		// treat the chain as type-only again.
		cate2_ll.setVisibility(View.GONE);
		role_ll.setVisibility(View.GONE);
		Log.i("test", "dataList = " + dataList);
		

	}
	
	@OnClick(R.id.cate_tv_qiye)
	private void gotoSelectCateQi(View view) {
		// Same steps as gotoSelectCateGe, but for the cate_tv_qiye side with NW102QY and the
		// opposite styling.
		DataHolder.getInstance().isSmartAgreementSelectChanged = true;
		cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_1);
		cate_tv_gere_1.setTextColor(Color.parseColor("#000000"));
		cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_4);
		cate_tv_qiye_1.setTextColor(Color.parseColor("#ffffff"));
		topCategoryId = "NW102QY";
		cateList = new ArrayList<Category>(Collections.singletonList(DataHolder.getInstance().getCategory(topCategoryId)));
		cate1_tv.setText("请选择");
		cate2_tv.setText("请选择");
		role_tv.setText("请选择");
	}
	
	
	/**
	 * Parent id passed to the type picker and the id seeded into slot 0. The side buttons switch
	 * it between the two literal ids.
	 */
	String topCategoryId = "NW101GR";
	@OnClick(R.id.cate1_ll)
	private void gotoSelectCate2(View view) {
		DataHolder.getInstance().isSmartAgreementSelectChanged = true;
		// Slot 0 must exist before a type can be picked; with an empty chain the tap only logs.
		if (cateList.size() < 1) {
			Log.i("test",".size() = " + cateList.size() );
		} else {
			// Keeps slots 0 and 1 and drops any sub-type and role, so [side, type, sub, role]
			// becomes [side, type]. The code-2 result then replaces slot 1, or appends it when
			// only the side was present.
			if (cateList.size()>1) {
				cateList = cateList.subList(0, 2);
				Log.i("test","cateList = " + cateList);
			}
			
			
			Log.i("test","1111111 = " + cateList);
			// The labels and rows below the type are reset to match the trimmed chain.
			// onActivityResult shows the right row again from the new type's children.
			cate2_tv.setText("请选择");
			role_tv.setText("请选择");
			cate2_ll.setVisibility(View.GONE);
			role_ll.setVisibility(View.GONE);
			Intent it = new Intent(this, SmartAgreementCategoryAcvitity.class);
			it.putExtra("title_text", "选择目录名称");
			it.putExtra("parent_category", topCategoryId);
			Log.i("test", "cateList.get(0).categoryId =" +cateList.get(0).categoryId);
			startActivityForResult(it, 2);
		}
	}

	@OnClick(R.id.cate2_ll)
	private void gotoSelectCate3(View view) {
		DataHolder.getInstance().isSmartAgreementSelectChanged = true;
	
		// A sub-type needs both the side and the type in the chain. Trimming to three keeps an
		// earlier sub-type in slot 2 for the code-3 result to replace, and drops any role.
		if (cateList.size() >= 2) {
			
			if (cateList.size()>2) {
				cateList = cateList.subList(0, 3);
			}
			
			role_tv.setText("请选择");
			role_ll.setVisibility(View.GONE);
			Intent it = new Intent(this, SmartAgreementCategoryAcvitity.class);
			it.putExtra("title_text", "选择合同细分");
			it.putExtra("parent_category", cateList.get(1).categoryId);
			startActivityForResult(it, 3);
		}
	}

	@OnClick(R.id.role_ll)
	private void gotoSelectRole(View view) {
		DataHolder.getInstance().isSmartAgreementSelectChanged = true;
		// The role's parent is the sub-type when cate2_ll is shown, otherwise the type. The chain
		// must therefore reach that slot: at least 3 entries with a sub-type row, 2 without. Lists
		// longer than four are cut to four.
		if (cateList.size() >= (cate2_ll.isShown() ? 3 : 2)) {
			if (cateList.size()>3) {
				cateList = cateList.subList(0, 4);
			}
		
			Intent it = new Intent(this, SmartAgreementCategoryAcvitity.class);
			it.putExtra("title_text", "选择合同角色");
			it.putExtra("parent_category",  cateList.get(cate2_ll.isShown() ? 2 : 1).categoryId);
			startActivityForResult(it, 4);
		}
	}

	@OnClick(R.id.next_ll)
	private void gotoNextStep(View view) {
		// Three paths, tried in order. A record being edited is forwarded. A record left in
		// DataHolder is either submitted again (if the selection changed) or forwarded with
		// smart_add. Otherwise the visible rows are checked and the new chain is submitted.
		if (smartAgreementEdit != null) {
			Intent it = new Intent(this, SmartAgreementAqAcvitity.class);
			it.putExtra("smart_info", smartAgreementEdit.copy());
			// Removing the extra keeps resetViews from loading the same record again if it runs
			// later on this intent.
			getIntent().removeExtra("smart_info_edit");
			smartAgreementEdit = null;
			startActivity(it);
		} else if (DataHolder.getInstance().smartAgreementInfo != null) {
			SmartAgreement info = DataHolder.getInstance().smartAgreementInfo.copy();
			// The shared record is taken once: it is copied and cleared before either branch runs.
			DataHolder.getInstance().smartAgreementInfo = null;
			
			// doSubmit reads cateList, so this branch submits the chain the user just changed, not
			// the stored record.
			if (DataHolder.getInstance().isSmartAgreementSelectChanged) {
				doSubmit();
			} else {
				Intent it = new Intent(this, SmartAgreementAqAcvitity.class);
				it.putExtra("smart_info", info);
				it.putExtra("smart_add", true);
				startActivity(it);
			}
		} else if(cate1_tv.getText().equals("请选择")){
			showToast("请选择约定的事");
		}else{
			// The required length follows the visible rows. With a sub-type row the chain needs 3
			// entries, or 4 if the role row is also shown; with only a role row it needs 3. For
			// example, side, type and sub-type chosen with a visible role row gives size 3 and the
			// role toast.
			if (cate2_ll.isShown()) {
				if (cateList.size() < 3) {
					showToast("请选择合同细分");
					return;
				} else if (role_ll.isShown() && cateList.size() < 4) {
					showToast("请选择合同角色");
					Log.i("test", "cateList.size() = 2 " + cateList.size()+ "     "+"这是+ =" + role_ll.isShown());
					return;
				}
			} else if (role_ll.isShown() && cateList.size() < 3) {
				showToast("请选择合同角色");
				Log.i("test", "cateList.size() = 1 " + cateList.size());
				return;
			} 
			// The demand text is checked only while demand_et is on screen, and must be 5 to 500
			// characters long; for example, 4 characters is rejected.
			if (demand_et.isShown()
					&& (demand_et.length() < 5 || demand_et.length() > 500)) {
				showToast("请输入您的需求。长度5-500个字符");
			} else {
				doSubmit();
			}
		}
	}

	private void doSubmit() {
		// The body has the shape {"data":{...}}. It holds type from slot 1, target from slot 2 (or
		// "0" without a sub-type row), role (or "" without a role row) and the user id.
		RequestParams params = new RequestParams();
		boolean hasNoTemp = false;
		try {
			Map<String, String> map = new HashMap<String, String>();
			Category type = cateList.get(1);
			hasNoTemp = type.hasNoTemp();
			map.put("type", type.categoryId);
			map.put("target", cate2_ll.isShown() ? cateList.get(2).categoryId	: "0");
			// Role index example: with a sub-type, [side, type, sub, role] uses 3; without one,
			// [side, type, role] uses 2.
			map.put("role", role_ll.isShown() ? cateList.get(cate2_ll.isShown() ? 3 : 2).categoryId : "");
			map.put("uid", DataHolder.getInstance().getUser()._id);
			try {
				params.setBodyEntity(new StringEntity("{\"data\":" + JsonUtils.toJson(map)+ "}", "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (Exception e1) {
			// If building the map fails, for example because the chain is shorter than the visible
			// rows need, the trace is printed. hasNoTemp then stays false, so the template lookup
			// is still requested.
			e1.printStackTrace();
		}

		Log.i("test", "params + = " + params);

		// Types flagged hasNoTemp skip the template lookup and go straight to confirmation.
		if (hasNoTemp) {
			checkAdd();
		} else {
			HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS
					+ "/contract/findLegalDoc", params,
					new HttpUtils.RequestCallback() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// Any success response leads to the confirmation; the response body is
							// not read.
							checkAdd();
						}

						@Override
						public void onFailure(String msg, boolean catched) {
							// Failures with catched set show nothing here; all others show a
							// toast.
							if (!catched) {
								Log.i("test", "catched = " + catched);
								showToast("模版查询失败，请联系客服。");
							}
						}
					});
		}
	}

	private void checkAdd() {
		// The confirmation dialog and its listener are built once and reused. Only the right
		// button goes on to doAdd.
		if (buyDialog == null) {
			buyDialog = new BaseDialog(this);
			buyDialog.setMessageText("您确定消费1份合同起草服务？");
			buyDialog.setOnClickListener(new BaseDialog.OnClickListener() {
				@Override
				public void onRightClick(BaseDialog dialog) {
					dialog.dismiss();
					doAdd();
				}

				@Override
				public void onLeftClick(BaseDialog dialog) {
					dialog.dismiss();
				}
			});
		}
		buyDialog.show();
	}
	
	private void doAdd() {
		// Uses the same body wrapper as doSubmit. It adds type1 from slot 0, type2 and type both
		// from slot 1, status "1", and the demand text as comment.
		RequestParams params = new RequestParams();
		try {
			Map<String, String> map = new HashMap<String, String>();
			Category type = cateList.get(1);
			map.put("uid", DataHolder.getInstance().getUser()._id);
			map.put("type1",cateList.get(0).categoryId);
			map.put("type2",type.categoryId);
			map.put("type", type.categoryId);
			// The file name is the URL-encoded type name with ".docx" appended. The outer catch
			// covers the checked exception that URLEncoder.encode declares.
			map.put("name", URLEncoder.encode(type.name, "utf-8") + ".docx");
			map.put("target", cate2_ll.isShown() ? cateList.get(2).categoryId	: "0");
			Log.i("test", "target = " + map.get("target"));
			map.put("role", role_ll.isShown() ? cateList.get(cate2_ll.isShown() ? 3 : 2).categoryId : "");
			map.put("status", "1");
			map.put("comment", demand_et.getText().toString());

			Log.i("test", "进来拿数据");
			for (String key : map.keySet()) {
				Log.i("test", "ma = " + map.get(key));
			}
			try {
				params.setBodyEntity(new StringEntity("{\"data\":" + JsonUtils.toJson(map)+ "}", "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.i("test", "map params = " + params);
		HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + "/contract/add", params,
				new HttpUtils.RequestCallback() {
					@Override
					public void onStart() {
						// Reuses the dialog left in the shared field by loadData when there is
						// one.
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(
									SmartAgreementSelectAcvitity.this);
						}
						loadingDialog.setMessageText("正在提交...");
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						showToast("创建合同起草成功");
						DataHolder.getInstance().isSmartAgreementChanged = true;
						// In the shown code, demand_ll becomes visible only for hasNoTemp
						// categories, and for those the screen just closes. Otherwise the response
						// is parsed as the new SmartAgreement and opened on the next screen with
						// smart_add.
						if (demand_ll.isShown()) {
							finish();
						} else {
							SmartAgreement info = JsonUtils.toObject(
									response.result, SmartAgreement.class);
							Intent it = new Intent(
									SmartAgreementSelectAcvitity.this,
									SmartAgreementAqAcvitity.class);
							it.putExtra("smart_info", info);
							it.putExtra("smart_add", true);
							startActivity(it);
						}
					}

					@Override
					public void onFailure(String msg, boolean catched) {
						if (!catched) {
							showToast("创建合同起草失败，请重试");
						}
					}

					@Override
					public void onCallBack() {
						// Dismisses the dialog shown in onStart.
						loadingDialog.dismiss();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not OK, such as backing out of a picker, leave the selection untouched.
		if (resultCode == RESULT_OK) {
			// Code 0 comes from the search and custom screens. The whole chain, its labels and its
			// rows are reset, then rebuilt from the returned CategorySearch and its ancestors.
			if (requestCode == 0) {
				demand_ll.setVisibility(View.GONE);
				cateList.clear();
				cate1_tv.setText("请选择");
				cate2_tv.setText("请选择");
				role_tv.setText("请选择");
				cate2_ll.setVisibility(View.GONE);
				role_ll.setVisibility(View.GONE);

				CategorySearch cs = (CategorySearch) data.getSerializableExtra("cate_selected");
				if (cs != null) {
					// Without ancestors nothing is rebuilt and the chain stays empty. gotoNextStep
					// then asks for a selection, because cate1_tv shows the placeholder again.
					if (cs.ancestor != null && !cs.ancestor.isEmpty()) {
						if ("1".equals(cs.level)) {
							cateList.add(cs.toCategory());
							cate_tv.setText(cs.name);
							if (cs.toCategory().hasNoTemp()) {
								Log.i("test", "cs.toCategory() =" + cs.toCategory().hasNoTemp());
								demand_ll.setVisibility(View.VISIBLE);
							}
						}
						// The chosen node joins its ancestors and the list is sorted by level, so
						// the loop meets levels 1, 2 and 3 in order and appends them in slot
						// order. Levels compare as strings ("1" < "2" < "3"), and a comparison
						// that throws counts as equal.
						cs.ancestor.add(cs);
						Log.i("test", "cs = " + cs);
						Collections.sort(cs.ancestor,
								new Comparator<CategorySearch>() {
									@Override
									public int compare(CategorySearch lhs,
											CategorySearch rhs) {
										int i = 0;
										try {
											i = lhs.level.compareTo(rhs.level);
										} catch (Exception ex) {
										}
										return i;
									}
								});
						for (CategorySearch c : cs.ancestor) {
							if (c != null) {
								cateList.add(c.toCategory());
								// Level 1 sets the side styling from its name and shows the demand
								// block for hasNoTemp categories.
								if ("1".equals(c.level)) {
									if (c.name.equals("企业")) {
										cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_1);
										cate_tv_gere_1.setTextColor(Color.parseColor("#000000"));
										cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_4);
										cate_tv_qiye_1.setTextColor(Color.parseColor("#ffffff"));
									} else {
										cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_2);
										cate_tv_gere_1.setTextColor(Color.parseColor("#ffffff"));
										cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_3);
										cate_tv_qiye_1.setTextColor(Color.parseColor("#000000"));
									}
									if (c.toCategory().hasNoTemp()) {
										demand_ll.setVisibility(View.VISIBLE);
									}
								} else if ("2".equals(c.level)) {
									// Level 2 fills the type label. With three nodes the third is
									// a sub-type, so the sub-type row is shown when this type has
									// children. Otherwise the first child decides: a role child
									// shows the role row and hides the sub-type row, any other
									// child shows the sub-type row.
									cate1_tv.setText(c.name);
									if (cs.ancestor.size() == 3) {
										hasNoCate2 = DataHolder.getInstance()
												.hasSubCategory(c.categoryId);
										if (hasNoCate2) {
											cate2_ll.setVisibility(View.VISIBLE);
										} 
									} else {
										List<Category> subList = DataHolder
												.getInstance()
												.getSubCategorys(c.categoryId);
										if (subList.size() > 0) {
											boolean hasRole = subList.get(0)
													.isRole();
											hasNoCate2 = !hasRole;
											if (hasRole) {
												cate2_ll.setVisibility(View.GONE);
												role_ll.setVisibility(View.VISIBLE);
											} else {
												cate2_ll.setVisibility(View.VISIBLE);
											}
										}
									}
								} else if ("3".equals(c.level)) {
									// Level 3 is the sub-type: its row is shown and labelled, and
									// the role row appears when it has children.
									hasNoCate2 = false;
									cate2_ll.setVisibility(View.VISIBLE);
									cate2_tv.setText(c.name);
									boolean hasRole = DataHolder.getInstance().hasSubCategory(c.categoryId);
									if (hasRole) {
										role_ll.setVisibility(View.VISIBLE);
									}
								}
							} else {
								// A null node ends the rebuild, leaving cateList with the nodes
								// added so far.
								break;
							}
						}
					}
				}
			} else if (requestCode == 1) {
				// Code 1 replaces slot 0, or appends it to an empty chain. The demand block is
				// hidden and shown again only if the new category hasNoTemp.
				demand_ll.setVisibility(View.GONE);
				Category cate = (Category) data.getSerializableExtra("cate_selected");
				Log.i("test", "cate 1 = " + cate);
				if (cate != null) {
					if (cateList.size() > 0) {
						cateList.set(0, cate);
					} else {
						cateList.add(cate);
					}
					cate_tv.setText(cate.name);
					if (cate.hasNoTemp()) {
						demand_ll.setVisibility(View.VISIBLE);
					}
				}
			} else if (requestCode == 2) {
				// Code 2 answers gotoSelectCate2: the type goes into slot 1 and its first child
				// decides which row comes next. A type with no children leaves both rows hidden,
				// as gotoSelectCate2 left them.
				Category cate = (Category) data.getSerializableExtra("cate_selected");
				Log.i("test", "cate 2 = " + cate);
				if (cate != null) {
					if (cateList.size() > 1) {
						cateList.set(1, cate);
					} else {
						cateList.add(cate);
					}
					cate1_tv.setText(cate.name);
					List<Category> subList = DataHolder.getInstance()
							.getSubCategorys(cate.categoryId);
					if (subList.size() > 0) {
						boolean hasRole = subList.get(0).isRole();
						hasNoCate2 = !hasRole;
						if (hasRole) {
							cate2_ll.setVisibility(View.GONE);
							role_ll.setVisibility(View.VISIBLE);
						} else {
							cate2_ll.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (requestCode == 3) {
				// Code 3 answers gotoSelectCate3: the sub-type goes into slot 2, and the role row
				// is shown when it has children.
				Category cate = (Category) data.getSerializableExtra("cate_selected");
				Log.i("test", "cate 3 = " + cate);
				if (cate != null) {
					if (cateList.size() > 2) {
						cateList.set(2, cate);
					} else {
						cateList.add(cate);
					}
					cate2_tv.setText(cate.name);
					boolean hasRole = DataHolder.getInstance().hasSubCategory(cate.categoryId);
					if (hasRole) {
						role_ll.setVisibility(View.VISIBLE);
					}
				}
			} else if (requestCode == 4) {
				// Code 4 answers gotoSelectRole.
				Category cate = (Category) data.getSerializableExtra("cate_selected");
				Log.i("test", "cate 4 = " + cate);
				if (cate != null) {
					// The role's slot is 3 after a sub-type, else 2. If the list is shorter than that
					// slot, the role is appended.
					int roleIndex = cate2_ll.isShown() ? 3 : 2;
	                Log.i("test","这是什么 = "+roleIndex );
					if (cateList.size() > roleIndex) {
						cateList.set(roleIndex, cate);
					} else {
						cateList.add(cate);
					}
					role_tv.setText(cate.name);
				}
			} 

		}
	}

	private void resetViews() {
		// Runs once the category map is stored. With an edit record, the side buttons, the custom
		// entry and the row labels are disabled, and the search areas are hidden.
		smartAgreementEdit = (SmartAgreement) getIntent().getSerializableExtra("smart_info_edit");  
		Log.i("test", "smartAgreementEdit = " + smartAgreementEdit);
		if (smartAgreementEdit != null) {
			Log.i("test", "smartAgreementEdit = 1");
			cate_tv_gere.setEnabled(false);  
			cate_tv_gere_1.setEnabled(false);
			cate_tv_qiye.setEnabled(false);
			cate_tv_qiye_1.setEnabled(false);
			dingzhi.setEnabled(false);          
			sousuo_id.setVisibility(View.GONE);
			shijian_id.setVisibility(View.GONE);
			cate1_tv.setEnabled(false);
			cate2_tv.setEnabled(false);
			role_tv.setEnabled(false);
			search_tv.setVisibility(View.INVISIBLE);
			// A record whose type hasNoTemp is handed to the custom screen with its comment, and
			// this screen closes.
			if (Category.hasNoTemp(smartAgreementEdit.type)) {
				Intent intent = new Intent(this, SmartAgreementSelectDingAcvitity.class);
				intent.putExtra("smartAg", smartAgreementEdit.comment);
				startActivity(intent);
				finish();
			}  else {
				Log.i("test", "smartAgreementEdit = 1.8");
				Log.i("test", "smartAgreementEdit = 2");
				// Each label is filled by looking up the record's stored id in the category map.
				// The sub-type and role rows appear only when their ids resolve. cateList is not
				// filled here, because gotoNextStep forwards the edit record without reading it.
				Category c = DataHolder.getInstance().getCategory(smartAgreementEdit.type1);
				Log.i("test", "c  =  "+ c);
				if (c != null) { 
					// Same side styling rule as the search rebuild: that name literal selects the
					// cate_tv_qiye look, and any other name selects the cate_tv_gere look.
					if (c.name.equals("企业")) {
						cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_1);
						cate_tv_gere_1.setTextColor(Color.parseColor("#000000"));
						cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_4);
						cate_tv_qiye_1.setTextColor(Color.parseColor("#ffffff"));
					} else {
						cate_tv_gere.setBackgroundResource(R.drawable.linearlayout_2);
						cate_tv_gere_1.setTextColor(Color.parseColor("#ffffff"));
						cate_tv_qiye.setBackgroundResource(R.drawable.linearlayout_3);
						cate_tv_qiye_1.setTextColor(Color.parseColor("#000000"));
					}
					Log.i("test", "c.name = " + c.name);
				}
				c = DataHolder.getInstance()
						.getCategory(smartAgreementEdit.type);
				if (c != null) {
					cate1_tv.setText(c.name);
				}
				c = DataHolder.getInstance().getCategory(
						smartAgreementEdit.target);
				if (c != null) {
					cate2_ll.setVisibility(View.VISIBLE);
					cate2_tv.setText(c.name);
				}
				c = DataHolder.getInstance().getCategory(
						smartAgreementEdit.role);
				if (c != null) {
					role_ll.setVisibility(View.VISIBLE);
					role_tv.setText(c.name);
				}
				next_tv.setText("填写相关信息");
			}
		}
		Log.i("test", "smartAgreementEdit = 4");

	}

	private void loadData() {
		// The category set is named in the query string, and the items in the response are parsed
		// as Category objects.
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/category/list?type=知识库文书分类",
				new HttpUtils.RequestCallback() {
					@Override
					public void onStart() {
						// A new loading dialog replaces the shared field each time this request
						// starts.
						loadingDialog = new LoadingDialog(
								SmartAgreementSelectAcvitity.this);
						loadingDialog.setMessageText("正在加载数据...");
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						List<Category> list = JsonUtils.getGson().fromJson(
								JsonUtils.getItems(response.result),
								new TypeToken<List<Category>>() {
								}.getType());
						// A missing or empty list goes to onFailure, so the same error dialog
						// appears.
						if (list == null || list.isEmpty()) {
							onFailure(null, false);
						} else {
							Log.i("test", "response.result = " + response.result);
							Log.i("test", "list = " + list);
							
							dealCates(list);
						}
					}

					@Override
					public void onFailure(String msg, boolean catched) {
						// The error dialog cannot be cancelled by the back key or by an outside
						// touch. Its right button closes the screen, and the left one only hides
						// the dialog.
						if (errorDialog == null) {
							errorDialog = new OneButtonDialog(
									SmartAgreementSelectAcvitity.this);
							errorDialog.setCancelable(false);
						}
						errorDialog.setMessageText("无法加载合同类型，请重试");
						errorDialog.setCanceledOnTouchOutside(false);
						errorDialog
								.setOnClickListener(new BaseDialog.OnClickListener() {
									@Override
									public void onRightClick(BaseDialog dialog) {
										dialog.dismiss();
										finish();
									}

									@Override
									public void onLeftClick(BaseDialog dialog) {
										dialog.dismiss();
									}
								});
						errorDialog.show();
					}

					@Override
					public void onCallBack() {
						loadingDialog.dismiss();
					}
				});
	}

	private void dealCates(final List<Category> list) {
		// Sorting and storing run on a worker thread. The view work is posted back with
		// runOnUiThread, because views may only be touched on the main thread.
		new Thread() {
			@Override
			public void run() {
				// Ascending order by the categoryId string.
				Collections.sort(list, new Comparator<Category>() {
					@Override
					public int compare(Category lhs, Category rhs) {
						return lhs.categoryId.compareTo(rhs.categoryId);
					}
				});

				DataHolder.getInstance().setCategoryMap(list);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The side chosen before the map was loaded gets its category now.
						cateList.set(0, DataHolder.getInstance().getCategory(topCategoryId));
						// resetViews runs after setCategoryMap, so its id lookups see the new map.
						loadingDialog.dismiss();
						resetViews();
					}
				});
			}
		}.start();
	}

}
