/*
 * Serves as the home screen: a bottom menu, a service-call dialog built on first use, and click
 * handlers that send the user to the legal service screens. Login state from DataHolder decides
 * each route. For the four paid services, the server is first asked how many uses a logged-in user
 * has left. Only a positive count opens the service screen; otherwise the shared purchase screen
 * opens with that service's type code and name. Back moves the task to the background rather than
 * closing the screen.
 */
package com.welvivio.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.welvivio.widget.BottomMenuView;
import com.welvivio.widget.ServiceCallDialog;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

	/**
	 * Created on the first call-service click and kept, so later clicks show the same dialog
	 * instead of building a new one.
	 */
	Dialog callDialog;


	@ViewInject(R.id.menu_v)
	BottomMenuView menu_v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_1);

		initViews();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		// Hands the menu this activity and the value 1, which BottomMenuView interprets.
		menu_v.setParams(this, 1);
	}

	/**
	 * 成为法率通会员
	 * 
	 * @param v
	 */
	@OnClick(R.id.member_tv)
	public void gotoRegister(View v) {
		// A logged-in user gets only a toast; the registration screen opens only for users who are
		// not logged in.
		if (DataHolder.getInstance().isLogin()) {
			Toast.makeText(this, "您已经是法率通的会员！", Toast.LENGTH_SHORT).show();
		} else {
			startActivity(RegisterActivity.class);
		}

	}

	/**
	 * 呼叫服务
	 * 
	 * @param v
	 */
	@OnClick(R.id.call_service_iv)
	public void callService(View v) {
		if(callDialog==null){
			callDialog = new ServiceCallDialog(this);
		}
		callDialog.show();
	}

	/**
	 * 法律管家
	 * 
	 * @param v
	 */
	@OnClick(R.id.steward_tv)
	public void gotoSteward(View v) {
		Log.i("test", "进入点击事件");
		// Unlike the paid services below, a logged-in user enters the steward screen directly,
		// with no quota request.
		if (DataHolder.getInstance().isLogin()) {
			startActivity(WoStewardActivity.class);
		} else {
			// 未登录则跳转购买界面；
			Intent it = new Intent(this, GoumaidAcvitity.class);
			// The purchase screen receives the type code and the display name as two extras; the
			// other handlers pass the same two keys with their own values.
			it.putExtra("service_type", "ST0000");
			it.putExtra("service_name", "法律管家");
			startActivity(it);
		}
	}

	/**
	 * 测评
	 * 
	 * @param v
	 */
	@OnClick(R.id.sue_aloft_tv)
	public void gotoFastLawsuit(View v) {
		Log.i("test", "进入点击事件");
		startActivity(RiskTipActivity.class);
	}

	/**
	 * 法律咨询
	 * 
	 * @param v
	 */
	@OnClick(R.id.want_attacking_tv)
	public void gotoLawConsult(View v) {
		if (DataHolder.getInstance().isLogin()) {
			// Asks the server how many uses of this service type remain for the current user. The
			// handler reaches this point only after isLogin, so getUser is expected to hold the
			// user's _id. The screen changes only from onSuccess.
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0001",
					new HttpUtils.RequestCallback() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// 如果返回大于0，则可以使用；如果为零，则提示购买。
							int amount = 0;
							// The body must be a plain integer string: "3" gives 3 and opens the
							// consult screen, while "0", text such as "abc", or a null body leave
							// amount at 0 and send the user to purchase.
							try {
								amount = Integer.valueOf(response.result);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// The reply arrives some time after the click; if the activity is
							// already finishing by then, no new screen is started.
							if (!MainActivity.this.isFinishing()) {
								if (amount > 0) {
									startActivity(LawConsultSendAcvitity.class);
								} else {
									// 跳转购买界面；
									Intent it = new Intent(MainActivity.this, GoumaidAcvitity.class);
									it.putExtra("service_type", "ST0001");
									it.putExtra("service_name", "法律咨询");
									startActivity(it);
								}
							}
						}

						// A failed request shows nothing and leaves the user on this screen.
						@Override
						public void onFailure(String error, boolean catched) {
						}
					});
		} else {
			// 跳转购买界面；
			Intent it = new Intent(this, GoumaidAcvitity.class);
			// Without login no request is made and the purchase screen opens at once.
			it.putExtra("service_type", "ST0001");
			it.putExtra("service_name", "法律咨询");
			startActivity(it);
		}
	}
	

	/**
	 * 合同起草
	 * 
	 * @param v
	 */
	@OnClick(R.id.company_tv)
	public void gotoSmartAgreement(View v) {
		if (DataHolder.getInstance().isLogin()) {
			// Same quota flow as gotoLawConsult, with type code ST0003; a positive count opens the
			// agreement selection screen.
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0003",
					new HttpUtils.RequestCallback() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							int amount = 0;
							try {
								amount = Integer.valueOf(response.result);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (!MainActivity.this.isFinishing()) {
								if (amount > 0) {
									startActivity(SmartAgreementSelectAcvitity.class);
								} else {
									// 跳转购买界面；
									Intent it = new Intent(MainActivity.this, GoumaidAcvitity.class);
									it.putExtra("service_type", "ST0003");
									it.putExtra("service_name", "合同起草");
									startActivity(it);
								}
							}
						}

						@Override
						public void onFailure(String error, boolean catched) {
						}
					});
		} else {
			// 跳转购买界面；
			Intent it = new Intent(this, GoumaidAcvitity.class);
			it.putExtra("service_type", "ST0003");
			it.putExtra("service_name", "合同起草");
			startActivity(it);
		}
	}

	/**
	 * 合同审核
	 * 
	 * @param v
	 */
	@OnClick(R.id.activate_tv)
	public void gotoAgreementVerify(View v) {
		if (DataHolder.getInstance().isLogin()) {
			// Same quota flow, with ST0004; a positive count opens the agreement verify screen.
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0004",
					new HttpUtils.RequestCallback() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							int amount = 0;
							try {
								amount = Integer.valueOf(response.result);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (!MainActivity.this.isFinishing()) {
								if (amount > 0) {
									startActivity(AgreementVerifyCommitAcvitity.class);
								} else {
									// 跳转购买界面；
									Intent it = new Intent(MainActivity.this, GoumaidAcvitity.class);
									it.putExtra("service_type", "ST0004");
									it.putExtra("service_name", "合同审核");
									startActivity(it);
								}
							}
						}

						@Override
						public void onFailure(String error, boolean catched) {
						}
					});
		} else {
			// 跳转购买界面；
			Intent it = new Intent(this, GoumaidAcvitity.class);
			it.putExtra("service_type", "ST0004");
			it.putExtra("service_name", "合同审核");
			startActivity(it);
		}
	}

	/**
	 * 发函
	 * 
	 * @param v
	 */
	@OnClick(R.id.send_letter_tv)
	public void gotoLawyerLetter(View v) {
		if (DataHolder.getInstance().isLogin()) {
			// Same quota flow, with ST0002; a positive count opens the lawyer letter screen.
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0002",
					new HttpUtils.RequestCallback() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							int amount = 0;
							try {
								amount = Integer.valueOf(response.result);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (!MainActivity.this.isFinishing()) {
								if (amount > 0) {
									startActivity(LawyerLetterSendAcvitity.class);
								} else {
									// 跳转购买界面；
									Intent it = new Intent(MainActivity.this, GoumaidAcvitity.class);
									it.putExtra("service_type", "ST0002");
									it.putExtra("service_name", "发律师函");
									startActivity(it);
								}
							}
						}

						@Override
						public void onFailure(String error, boolean catched) {
						}
					});
		} else {
			// 跳转购买界面；
			Intent it = new Intent(this, GoumaidAcvitity.class);
			it.putExtra("service_type", "ST0002");
			it.putExtra("service_name", "发律师函");
			startActivity(it);
		}
	}

	/**
	 * 增值服务
	 * 
	 * @param v
	 */
	@OnClick(R.id.htding_tv)
	public void gotoHtding(View v) {
		// Opens without any login or quota check.
		startActivity(ZengzhiActivity.class);
	}

	public void onEvent(String eventName) {
		if ("steward_has_new".equals(eventName)) {

		}

	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so this activity stays
		// alive and comes back in the same state.
		this.moveTaskToBack(true);
	}

}
