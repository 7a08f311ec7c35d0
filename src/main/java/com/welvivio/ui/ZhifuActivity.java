/*
 * Runs the payment screen for one order. On creation it reads the order id, amount and purchase
 * type from the launching intent, then fetches the order detail from the server to fill in the
 * amount, product name and per-service quantities. The user picks a payment method and,
 * optionally, a coupon in child activities; their results return through onActivityResult, which
 * stores the coupon id and recalculates the shown price. Pressing pay dispatches on the chosen
 * method's label: Alipay and UnionPay each request order data from the server and hand it to their
 * SDK, while any other method opens a voucher-upload screen. The UnionPay plugin's outcome comes
 * back through onActivityResult's final branch.
 */
package com.welvivio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.kpo.alipay.AlipayUtils;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.BaseApplication;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Runnable, run reads a transaction number over HTTP and posts it as a message through
 * mHandler; as a Handler.Callback, handleMessage treats a message's obj as that number and starts
 * the UnionPay plugin with it.
 */
public class ZhifuActivity extends BaseActivity implements Handler.Callback, Runnable {

	@ViewInject(R.id.order_detail_paytype)
	TextView order_detail_paytype;
	@ViewInject(R.id.order_detail_paytype_name)
	TextView order_detail_paytype_name;
	@ViewInject(R.id.order_detail_paytype_id)
	TextView order_detail_paytype_id;
	@ViewInject(R.id.pay_btn)
	TextView pay_btn;
	@ViewInject(R.id.zhifu_id)
	ImageView zhifu_id;
	@ViewInject(R.id.order_detail_youhui)
	TextView order_detail_youhui;
	@ViewInject(R.id.shijian)
	TextView shijian;
	@ViewInject(R.id.order_detail_money)
	TextView order_detail_money;
	@ViewInject(R.id.order_detail_num)
	TextView order_detail_num;
	@ViewInject(R.id.order_detail_type1)
	TextView order_detail_type1;
	@ViewInject(R.id.order_detail_type2)
	TextView order_detail_type2;
	@ViewInject(R.id.order_detail_type3)
	TextView order_detail_type3;
	@ViewInject(R.id.order_detail_type4)
	TextView order_detail_type4;
	@ViewInject(R.id.id_liu)
	LinearLayout id_liu;

	private Context mContext = null;
	private int mGoodsIdx = 0;
	private Handler mHandler = null;
	/**
	 * Passed as the mode argument to UPPayAssistEx.startPayByJAR both in goUnipay and, via
	 * doStartUnionPayPlugin, in handleMessage.
	 */
	private final String mMode = "00";

	/**
	 * Taken from the intent; used for the detail request, and preferred over myorderid as the
	 * orderId query parameter of both online payment requests.
	 */
	private String orderId;
	private String money, ordernum;
	private int num;
	private String payType, invoceid;
	private String orderNum;
	/**
	 * The raw numeric string from the order detail, kept without the currency sign so
	 * onActivityResult can compute coupon discounts; null until initOrder's response arrives.
	 */
	private String amount;
	private String productId;
	private String productname;
	private String myorderid;
	/**
	 * Set from the coupon picker's result; when non-null it is appended as cardId to the payment
	 * requests and forwarded to the voucher screen.
	 */
	private String cardid;
	private String id;
	private int cardAmount;
	private String cardType;
	private String payServerNum;

	public static final String LOG_TAG = "PayDemo";

	// 服务器地址TN:
	private static final String TN_URL_01 = "http://202.101.25.178:8080/sim/gettn";

	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_NEED_UPGRADE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhifu);
		payType = this.getIntent().getStringExtra("payType");
		// For payType "1" the coupon label gets a fixed text, and selectYouhui compares against
		// exactly that text to refuse opening the coupon picker, so the two strings must stay
		// identical.
		if ("1".equals(payType)) {
			order_detail_youhui.setText("专项购买不可使用");
			order_detail_youhui.setSaveEnabled(false);
		}
		orderId = getIntent().getStringExtra("orderId");
		Log.i("test", "orderId adad= " + orderId);
		money = this.getIntent().getStringExtra("money");
		ordernum = this.getIntent().getStringExtra("ordernum");
		// Intent values are shown at once as placeholders; initOrder overwrites them when the
		// server answers.
		order_detail_money.setText(money);
		order_detail_num.setText(ordernum);

		if (payType.equals("1")) {
			id_liu.setVisibility(View.GONE);

		}
		initOrder();

	}

	private void initOrder() {
		String url = AppConfig.URL_ROOT_HTTPS + "/order/getDetail?id="
				+ orderId;
		HttpUtils.get(url, new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject json = new JSONObject(response.result);
					Log.i("test", "zhifu  json = " + json);
					if (json.has("invoice"))
						invoceid = json.getString("invoice");
					order_detail_num.setText(json.getString("num"));
					// The displayed amount gets a currency prefix, but the stored amount stays raw
					// for the arithmetic in onActivityResult.
					order_detail_money.setText("￥" + json.getString("amount"));
					amount = json.getString("amount");

					shijian.setText(json.getJSONObject("$product").getString(
							"name"));
					productname = json.getJSONObject("$product").getString(
							"name");

					// For payType "2" every entry of serviceTypesInfo is scanned and each matching
					// row is shown; for other types only the first entry counts and its quantity
					// comes from the order count.
					if (payType.equals("2")) {
						JSONArray arr = json.getJSONObject("$product")
								.getJSONArray("serviceTypesInfo");
						Log.i("test", "arr = " + arr);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							String typeName = item.getString("serviceTypeName");
							int product_discount = json.getJSONObject(
									"$product").getInt("discount");
							int product_discountresult = product_discount / 10;
							if ("法律咨询".equals(typeName)) {
								((View) order_detail_type1.getParent())
										.setVisibility(View.VISIBLE);
								int product_numresult = item.getInt("quantity");
								// Consultation minutes are order count times per-item quantity,
								// e.g. count "3" with quantity 30 gives "90分钟"; the quantity
								// 9999999 is shown as the unlimited text instead.
								int countresult = (Integer.parseInt(json
										.getString("count")) * product_numresult);
								if (product_numresult == 9999999)
									order_detail_type1.setText("无限次");
								else
									order_detail_type1.setText(countresult
											+ "分钟");
							}
							if ("合同起草".equals(typeName)) {
								((View) order_detail_type2.getParent())
										.setVisibility(View.VISIBLE);
								// Document services show the per-item quantity alone, not
								// multiplied by the order count.
								order_detail_type2.setText(item
										.getString("quantity")
										+ "份");
							}
							if ("合同审核".equals(typeName)) {
								((View) order_detail_type3.getParent())
										.setVisibility(View.VISIBLE);
								order_detail_type3.setText(item
										.getString("quantity")
										+ "份");
							}
							if ("签发律师函".equals(typeName)) {
								((View) order_detail_type4.getParent())
										.setVisibility(View.VISIBLE);
								order_detail_type4.setText(item
										.getString("quantity")
										+ "份");
							}
						}
					} else {
						// Only the first service type is used here, so all four rows are hidden
						// first and at most one is made visible again.
						hideAllView();
						String typeName = json.getJSONObject("$product")
								.getJSONArray("serviceTypesInfo")
								.getJSONObject(0).getString("serviceTypeName");
						Log.i("test", "typeName = " + typeName);
						if ("法律咨询".equals(typeName)) {
							((View) order_detail_type1.getParent())
									.setVisibility(View.VISIBLE);
							int product_numresult = json
									.getJSONObject("$product")
									.getJSONArray("serviceTypesInfo")
									.getJSONObject(0).getInt("quantity");
							// Minutes are order count times the first service's quantity, e.g.
							// count "2" with quantity 60 gives "120分钟".
							int countresult = (Integer.parseInt(json
									.getString("count")) * product_numresult);
							order_detail_type1.setText(countresult + "分钟");
						}
						if ("合同起草".equals(typeName)) {
							((View) order_detail_type2.getParent())
									.setVisibility(View.VISIBLE);
							// Here the document services show the order count, not the per-item
							// quantity.
							order_detail_type2
									.setText(json.getString("count") + "份");
						}
						if ("合同审核".equals(typeName)) {
							((View) order_detail_type3.getParent())
									.setVisibility(View.VISIBLE);
							order_detail_type3
									.setText(json.getString("count") + "份");
						}
						if ("签发律师函".equals(typeName)) {
							((View) order_detail_type4.getParent())
									.setVisibility(View.VISIBLE);
							order_detail_type4
									.setText(json.getString("count") + "份");
						}
					}

				} catch (JSONException e) {
					// A malformed or incomplete response stops filling in the fields; whatever was
					// set before the failing key stays on screen.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hides the parent container of each service row, so its label and value disappear together.
	 */
	private void hideAllView() {
		((View) order_detail_type1.getParent()).setVisibility(View.GONE);
		((View) order_detail_type2.getParent()).setVisibility(View.GONE);
		((View) order_detail_type3.getParent()).setVisibility(View.GONE);
		((View) order_detail_type4.getParent()).setVisibility(View.GONE);
	}

	@OnClick(R.id.back)
	private void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.order_detail_youhui)
	public void selectYouhui(View v) {
		if (!"专项购买不可使用".equals(order_detail_youhui.getText().toString())) {
			// The picker's result arrives in onActivityResult under request code 6666.
			Intent intent = new Intent(this, YouhuiAcvitity.class);
			startActivityForResult(intent, 6666);
		}
	}

	@OnClick(R.id.order_detail_paytype)
	public void selectType(View v) {
		// The picker's result arrives in onActivityResult under request code 4444, which writes
		// the label text that gopay dispatches on.
		Intent intent = new Intent(this, PayTypeSelectAcvitity.class);
		startActivityForResult(intent, 4444);
	}

	@OnClick(R.id.pay_btn)
	public void gopay(View v) {
		// This local shadows the payType field; it holds the method label set by onActivityResult,
		// empty until a method is chosen.
		String payType = order_detail_paytype_name.getText().toString();
		if ("".equals(payType)) {
			showToast("还没有选择支付方式");
		} else {
			// The button is disabled at once, and the runnable handed to BaseApplication with 2000
			// re-enables it only if the activity is still alive, so repeated taps in that interval
			// start no further payment.
			pay_btn.setEnabled(false);
			BaseApplication.getBaseApplication().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!ZhifuActivity.this.isFinishing()) {
						if (pay_btn != null)
							pay_btn.setEnabled(true);
					}
				}
			}, 2000);
			if ("支付宝".equals(payType)) {
				goAlipay();
			} else if ("银联支付".equals(payType)) {
				goUnipay();
			} else {
				// Any label other than the two online methods opens the voucher screen; unlike the
				// online requests, it prefers myorderid over orderId when myorderid is non-null.
				Intent intent = new Intent(this, HuikuanAcvitity.class);
				intent.putExtra("amount", amount);
				if (myorderid == null) {
					intent.putExtra("orderid", orderId);
				} else {
					intent.putExtra("orderid", myorderid);
				}
				// The coupon's id is forwarded only when a coupon was chosen, while cardID is
				// always put, possibly as null.
				if (cardid != null) {
					intent.putExtra("id", id);
				}
				Log.i("test", "id - = = s-a-" + id);
				intent.putExtra("cardID", cardid);

				startActivityForResult(intent, 7777);
				finish();
			}
		}
	}

	public void goAlipay() {
		Log.i("test", "支付宝支付");
		// The query string carries orderId, or myorderid when orderId is null, plus cardId when a
		// coupon is selected.
		String para = "?";
		Log.i("test", "this.orderId = " + orderId);
		if (orderId != null) {
			para += "orderId=" + orderId;
		} else {
			para += "orderId=" + myorderid;
		}
		if (cardid != null) {
			Log.i("test", "支付cardid = " + cardid);
			para += "&cardId=" + cardid;
		}

		String url = AppConfig.URL_ROOT_HTTPS + "/order/getSafeCloudByAPP"
				+ para;
		HttpUtils.get(url, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {

				try {
					JSONObject json = new JSONObject(response.result);
					JSONObject info = json.getJSONObject("orderInfo");
					Log.i("test", "info   =  " + info);
					// The server's orderInfo supplies the amount and _id and orderOption.product
					// supplies the description; productname comes from initOrder and is null if
					// the detail has not arrived yet.
					AlipayUtils.payOrder(ZhifuActivity.this, productname,
							json.getJSONObject("orderOption")
									.getJSONObject("product")
									.getString("description"), info
									.getString("amount"), info
									.getString("_id"), new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									switch (msg.what) {
									case 0:
										Log.i("alipay", "check:0");
										break;
									case 1:// 返回状态值
										Log.i("alipay", "redirect:1");
										String strRet = (String) msg.obj;
										// The status sits between "resultStatus={" and "};memo=";
										// for "resultStatus={9000};memo={}" the start is
										// indexOf("resultStatus=") = 0 plus 14 for the marker and
										// its brace, the end is 18, giving "9000".
										String tar = "resultStatus={";
										int imemoStart = strRet
												.indexOf("resultStatus=");
										imemoStart += tar.length();
										int imemoEnd = strRet.indexOf("};memo=");
										String state = strRet.substring(
												imemoStart, imemoEnd);
										// Only status 9000 counts as paid and leads to the order
										// list; every other status is ignored without a message.
										if (state.equals("9000")) {
											showToast("付款成功。");
											startActivity(OrderActivity.class);
											finish();
										}
										break;

									default:
										break;
									}
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(String errorMsg, boolean isNetConnection) {
				super.onFailure(errorMsg, isNetConnection);
			};
		});
	}

	public void goUnipay() {
		String para = "?";
		Log.i("test", "yisdadas");
		if (orderId != null) {
			para += "orderId=" + orderId;
		} else {
			para += "orderId=" + myorderid;
		}
		if (cardid != null) {
			para += "&cardId=" + cardid;
		}

		// The server's JSON carries the transaction number under "tn"; the plugin's result returns
		// to onActivityResult's final branch.
		String url = AppConfig.URL_ROOT_HTTPS + "/order/getOrderTn" + para;

		HttpUtils.get(url, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				UPPayAssistEx.startPayByJAR(ZhifuActivity.this,
						PayActivity.class, null, null,
						JsonUtils.getJsonValue(response.result, "tn")
								.toString(), mMode);
			}

			public void onFailure(String errorMsg, boolean isNetConnection) {
				super.onFailure(errorMsg, isNetConnection);
			};
		});
	}

	/**
	 * Same plugin call as in goUnipay, taking the transaction number and mode from the caller;
	 * used by handleMessage.
	 */
	public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null,
				tn, mode);
	}

	int startpay(Activity act, String tn, int serverIdentifier) {
		return 0;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.e(LOG_TAG, " " + msg.obj);
		// A null or empty obj is the case run produces when the download fails, and it shows a
		// network error dialog instead of starting the plugin.
		if (msg.obj == null || ((String) msg.obj).length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("错误提示");
			builder.setMessage("网络连接失败,请重试!");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();

		} else {
			String tn = (String) msg.obj;
			doStartUnionPayPlugin(this, tn, mMode);
		}

		// Returning false reports the message as not fully handled.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4444) {
			if (resultCode == RESULT_OK) {
				order_detail_paytype_name
						.setText(data.getStringExtra("type"));
				// Each of the three recognized labels shows its own icon in place of the id text.
				if (data.getStringExtra("type").equals("支付宝")) {
					zhifu_id.setImageResource(R.drawable.zhifubao_zhifu);
					zhifu_id.setVisibility(View.VISIBLE);
					order_detail_paytype_id.setVisibility(View.GONE);
				}
				if (data.getStringExtra("type").equals("银联支付")) {
					zhifu_id.setImageResource(R.drawable.zhifu_zaixian);
					zhifu_id.setVisibility(View.VISIBLE);
					order_detail_paytype_id.setVisibility(View.GONE);
				}
				if (data.getStringExtra("type").equals("凭证上传")) {
					zhifu_id.setImageResource(R.drawable.zhifu_xianxia);
					zhifu_id.setVisibility(View.VISIBLE);
					order_detail_paytype_id.setVisibility(View.GONE);
				}
			}
		} else if (requestCode == 5555) { // 发票
			if (resultCode == RESULT_OK) {
				invoceid = data.getStringExtra("invoceid");
			}
		} else if (requestCode == 6666) { // 优惠券
			if (resultCode == RESULT_OK) {
				cardid = data.getStringExtra("cardId");
				cardAmount = data.getIntExtra("couponInfo", 0);
				cardType = data.getStringExtra("couponType");
				order_detail_youhui.setText("已选择");
				// Before the detail has arrived there is no amount to discount.
				if (amount == null) {
					return;
				}
				// CP0001 coupons are applied as a percent off: amount "200" with cardAmount 20
				// gives 200 × 80 × 0.01 = 160.0; other coupon types subtract a fixed sum, so "200"
				// minus 20 gives "180".
				if ("CP0001".equals(cardType)) {
					order_detail_money.setText(String
							.valueOf((Double.parseDouble(amount) * (100 - cardAmount)) * 0.01));
				} else {
					order_detail_money.setText(new BigDecimal(amount)
							.subtract(new BigDecimal(cardAmount)).toPlainString());
				}
			}
		} else {
			// Every other request code lands here, including the UnionPay plugin's result, which
			// carries pay_result.
			if (null != data) {
				// 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
				String str = data.getExtras().getString("pay_result");
				// Only "fail" and "cancel" stop early; "success" and any other value fall through
				// to the success toast and the order list.
				if (!str.equalsIgnoreCase("success")) {
					if (str.equalsIgnoreCase("fail")) {
						String msg = "支付失败！";
						showToast(msg);
						return;
					}
					if (str.equalsIgnoreCase("cancel")) {
						return;
					}
				}
				ZhifuActivity.this.showToast("付款成功，请等待示例平台的开通服务通知。");
				startActivity(OrderActivity.class);
			}
		}

	}

	@Override
	public void run() {
		// tn stays null if any step throws, and the message is still sent, so the receiver shows
		// its error dialog.
		String tn = null;
		InputStream is;
		try {
			String url = "http://202.101.25.178:8080/sim/gettn";

			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			// The connect timeout is 120000 ms, i.e. two minutes.
			ucon.setConnectTimeout(120000);
			is = ucon.getInputStream();
			int i = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The body is copied byte by byte until end of stream, then turned into a string with
			// the platform's default charset.
			while ((i = is.read()) != -1) {
				baos.write(i);
			}

			tn = baos.toString();
			is.close();
			baos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = mHandler.obtainMessage();
		msg.obj = tn;
		mHandler.sendMessage(msg);
	}

}
