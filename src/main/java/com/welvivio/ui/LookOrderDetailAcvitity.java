/*
 * Shows one order's details and runs the actions on it: payment, invoice, coupon and cancel.
 * onCreate either creates a new order and then loads its detail, or loads the detail of the order
 * id it was given. The detail callbacks fill the rows and set the fields amount, orderNum,
 * productname and invoceid. The click handlers and onActivityResult later read those fields, so
 * actions taken before a detail response arrives see null values. A new order's id is kept in
 * orderId and a given one in myorderid; each action uses whichever is set. The pay button picks a
 * payment route from the text shown in the pay-type row, and UnionPay results come back through
 * onActivityResult.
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
import android.widget.Button;
import android.widget.TextView;

import cn.kpo.alipay.AlipayUtils;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mHandler, built with this activity as its callback, delivers
 * messages to handleMessage. Implements Runnable so that run() can fetch a transaction number and
 * post it to that handler.
 */
public class LookOrderDetailAcvitity extends BaseActivity implements Handler.Callback,Runnable {
	//支付方式
	private String payType;
	//订单Id
	private String myorderid;
	//产品名称 
	private String productname; 
	//订单编号
	private String orderNum;
	//发票Id
	private String invoceid;
	//规格编号
	private String payServerNum;
	//产品数量
	private int num;
	//产品编号
	private String productId;
	//卡片类型优惠券优惠钱
	private int cardAmount;
	//优惠券卡号
	private String cardid;

	//订单详情数量
	@ViewInject(R.id.order_detail_count)
	TextView order_detail_count;
	//订单详情发票类型
	@ViewInject(R.id.order_detail_fapiao)
	TextView order_detail_fapiao;
	//订单详情付款类型
	@ViewInject(R.id.order_detail_paytype)
	TextView order_detail_paytype;
	//订单详情金额
	@ViewInject(R.id.order_detail_money)
	TextView order_detail_money;
	//订单详情优惠
	@ViewInject(R.id.order_detail_youhui)
	TextView order_detail_youhui;
	//订单详情内容名称
	@ViewInject(R.id.order_detail_name)
	TextView order_detail_name;
	//订单详情编号
	@ViewInject(R.id.order_detail_num)
	TextView order_detail_num;
	//订单详情内容描述1
	@ViewInject(R.id.order_detail_type1)
	TextView order_detail_type1;
	//订单详情内容描述2
	@ViewInject(R.id.order_detail_type2)
	TextView order_detail_type2;
	//订单详情内容描述3
	@ViewInject(R.id.order_detail_type3)
	TextView order_detail_type3;
	//订单详情内容描述4
	@ViewInject(R.id.order_detail_type4)
	TextView order_detail_type4;
	//订单详情内容描述5
	@ViewInject(R.id.order_detail_type5)
	TextView order_detail_type5; 
	//订单详情内容描述6
	@ViewInject(R.id.order_detail_type6)
	TextView order_detail_type6;
	//订单详情内容描述7
	@ViewInject(R.id.order_detail_type7)
	TextView order_detail_type7;
	//订单详情内容描述蒙板
	@ViewInject(R.id.meng_edit_tv)
	TextView meng_edit_tv;

	//取消按钮
	@ViewInject(R.id.cancel_btn)
	Button cancel_btn;
	//付款按钮
	@ViewInject(R.id.pay_btn)
	Button pay_btn;

	//保存订单的Id
	private String orderId;
	//保存支付的金额
	private String amount;

	private Context mContext = null;
	/**
	 * Endpoint that run() reads a raw transaction number from; the rest of the screen uses
	 * AppConfig.URL_ROOT_HTTPS instead.
	 */
	private static final String TN_URL_01 = "http://202.101.25.178:8080/sim/gettn";
	private int mGoodsIdx = 0;
	/**
	 * Created in onCreate; run() posts to it, so run() must not be called before onCreate has
	 * finished.
	 */
	private Handler mHandler = null;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	private final String mMode = "00";
	/**
	 * Tag used by handleMessage when logging the message it receives.
	 */
	public static final String LOG_TAG = "PayDemo";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews writes defaults into the layout's views, so it has to follow setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookorderdetail);
		initViews();
		//接收不同的Intent值
		payType = getIntent().getStringExtra("paytype");
		// The "num" extra must be a decimal integer string; a missing or non-numeric value throws
		// NumberFormatException and the screen fails to open.
		num = Integer.parseInt(getIntent().getStringExtra("num"));
		// Fixed at "0" for every order shown here.
		payServerNum = "0";
		productId = getIntent().getStringExtra("productId");
		myorderid = getIntent().getStringExtra("orderid");
		order_detail_paytype.setText(getIntent().getStringExtra("payname"));
		// Created before any request starts, so the tn path through run() and handleMessage has a
		// handler to post to.
		mHandler = new Handler(this);		
		// With no order id passed in, a new order is created from productId and num; otherwise the
		// existing order is loaded.
		if (myorderid == null) {
			onCreateOrder();
		}else {
			initOrder();
		}
		// Set right after the requests start; when the detail arrives and the order has
		// productCardId, initOrder overwrites this text with "已选择".
		if (("1").equals(payType)) {
			order_detail_youhui.setText("专项购买不可使用");
		}
	}

	/**
	 * Loads an existing order by myorderid and fills the screen, using one of three layouts picked
	 * by payType: "2" lists every service type in the product, "3" shows a card activation, and
	 * any other value shows a single service. The "paytype" extra must be non-null, because
	 * payType.equals is called on it. A missing required key throws JSONException, which is only
	 * printed, so the rows filled before that key stay as they are and the coupon and invoice
	 * labels are not set.
	 */
	private void initOrder(){
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getDetail"
				+ "?id=" + myorderid, new HttpUtils.RequestCallback() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject json = new JSONObject(response.result);
							// The invoice key is optional; invoceid stays null when the order has
							// none.
							if(json.has("invoice")){
								invoceid = json.getString("invoice");	
							}
							// Kept for gopay, which passes it on as "ordernum".
							orderNum = json.getString("num");
							// Package layout: each entry of serviceTypesInfo reveals its own row,
							// showing that entry's quantity.
							if (payType.equals("2")) {
								order_detail_num.setText(json.getString("num"));
								order_detail_count.setText(json.getString("count"));
								order_detail_name.setText(json.getJSONObject("$product").getString("name"));
								order_detail_money.setText("￥" + json.getString("amount"));
								amount = json.getString("amount");
								productname = json.getJSONObject("$product").getString("name");
								JSONArray arr = json.getJSONObject("$product").getJSONArray("serviceTypesInfo");
								for( int i = 0 ;i < arr.length();i++) {
									JSONObject item = arr.getJSONObject(i);
									String typeName = item.getString("serviceTypeName");
									// The same product discount is read on every pass, so the
									// discount row is simply rewritten. If the list is empty the
									// row keeps its layout text.
									int discount = json.getJSONObject("$product").getInt("discount");
									// The discount is in tenths of 折: 85 is shown as "8.5折".
									String dis = BigDecimal.valueOf(discount, 1).stripTrailingZeros().toPlainString();
									order_detail_type6.setText(dis + "折");
									if ("法律咨询".equals(typeName)) {
										((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
										int productCount = item.getInt("quantity");
										// Only consultation time is scaled by the order count:
										// quantity 30 with count 2 shows "60分钟". The 9999999 check
										// is on the per-item quantity, which is then shown as
										// "无限次" instead of a product.
										int countresult = productCount * Integer.parseInt(json.getString("count"));
										if (productCount == 9999999) {
											order_detail_type1.setText("无限次");
										}else {
											order_detail_type1.setText(countresult + "分钟");
										}
									}
									if ("合同起草".equals(typeName)) {
										((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
										// The document-type services show the per-item quantity
										// without multiplying it by count.
										order_detail_type2.setText(item.getString("quantity") + "份");
									}
									if ("合同审核".equals(typeName)) {
										((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
										order_detail_type3.setText(item.getString("quantity") + "份");
									}
									if ("签发律师函".equals(typeName)) {
										((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
										order_detail_type4.setText(item.getString("quantity") + "份");
									}
									if ("法律培训".equals(typeName)) {
										((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
										order_detail_type5.setText(item.getString("quantity") + "份");
									}
								}
								((View) order_detail_type7.getParent()).setVisibility(View.GONE);

							}else if ((payType).equals("3")) {
								// Card activation layout: the money row is reused to show the card
								// id, and amount and productname are not set, so they stay null in
								// this branch.
								order_detail_num.setText(json.getString("num"));
								order_detail_count.setText("1");
								order_detail_name.setText("激活L卡");
								meng_edit_tv.setText("激活卡号");
								// All service rows are hidden first; only the types found in the
								// list are shown again.
								hideAllView();
								order_detail_money.setText(json.getJSONObject("$card").getString("cardId"));
								JSONArray arr = json.getJSONObject("$card").getJSONArray("serviceTypesInfo");
								for( int i = 0 ;i < arr.length();i++) {
									JSONObject item = arr.getJSONObject(i);
									// The invoice, coupon, pay-type and discount rows are hidden
									// on each pass, so with an empty list they remain visible.
									String typeName = item.getString("serviceTypeName");
									((View) order_detail_fapiao.getParent()).setVisibility(View.GONE);
									((View) order_detail_youhui.getParent()).setVisibility(View.GONE);
									((View) order_detail_paytype.getParent()).setVisibility(View.GONE);
									((View) order_detail_type6.getParent()).setVisibility(View.GONE);
									if ("法律咨询".equals(typeName)) {
										((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
										// Here the quantity is shown as it is, with no
										// multiplication by count.
										int countresult = item.getInt("quantity");
										if (countresult == 9999999) {
											order_detail_type1.setText("无限次");
										}else {
											order_detail_type1.setText(countresult + "分钟");
										}
									}			
									if ("合同起草".equals(typeName)) {
										((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
										order_detail_type2.setText(item.getString("quantity") + "份");
									}
									if ("合同审核".equals(typeName)) {
										((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
										order_detail_type3.setText(item.getString("quantity") + "份");
									}
									if ("签发律师函".equals(typeName)) {
										((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
										order_detail_type4.setText(item.getString("quantity") + "份");
									}
									if ("法律培训".equals(typeName)) {
										((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
										order_detail_type5.setText(item.getString("quantity") + "份");
									}
								}
								((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
								// getString makes productValidDate required here, whereas the last
								// branch uses optString and shows "" when the key is missing.
								order_detail_type7.setText(json.getString("productValidDate"));
							}else {
								// Single-service layout: only the first serviceTypesInfo entry is
								// used. An empty list throws JSONException, which skips the coupon
								// and invoice labels below.
								order_detail_num.setText(json.getString("num"));
								order_detail_count.setText(json.getString("count"));
								order_detail_name.setText(json.getJSONObject("$product").getString("name"));
								order_detail_money.setText("￥" + json.getString("amount"));
								amount = json.getString("amount");
								productname = json.getJSONObject("$product").getString("name");
								hideAllView();
								String typeName = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getString("serviceTypeName");
								if ("法律咨询".equals(typeName)) {
									((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
									int productCount = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getInt("quantity");
									// For example, quantity 30 and count 3 show "90分钟"; this
									// branch has no check for the unlimited value.
									int countresult = productCount * Integer.parseInt(json.getString("count"));
									((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
									order_detail_type1.setText(countresult + "分钟");
								}
								if ("合同起草".equals(typeName)) {
									((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
									((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
									// Document-type services show the order count rather than the
									// item quantity, e.g. count 2 gives "2份".
									order_detail_type2.setText(json.getString("count") + "份");
								}
								if ("合同审核".equals(typeName)) {
									((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
									((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
									order_detail_type3.setText(json.getString("count") + "份");
								}							
								if ("签发律师函".equals(typeName)) {
									((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
									((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
									order_detail_type4.setText(json.getString("count") + "份");
								}
								if ("法律培训".equals(typeName)) {
									((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
									((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
									order_detail_type5.setText(json.getString("count") + "份");
								}
								((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
								order_detail_type7.setText(json.optString("productValidDate"));
							}
							// The presence of productCardId marks a coupon as already chosen.
							if (json.has("productCardId")) {
								order_detail_youhui.setText("已选择");
							}
							// These label texts are the ones fapiaoType compares against, so both
							// places must change together. "未开具 >" is used only when the pay-type
							// row reads "已取消", and fapiaoType ignores clicks on it.
							if(json.has("invoice")){
								order_detail_fapiao.setText("开已具 >");
							}else {
								if(order_detail_paytype.getText().equals("已取消")){
									order_detail_fapiao.setText("未开具 >");
								}else {
									order_detail_fapiao.setText("补开发票 >");
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Posts a new order and chains a detail request for it. count is sent only when num is
	 * positive, so for 0 or less the server's own default applies. Unlike initOrder, this path
	 * sets no coupon or invoice label and no validity text. It has only two layouts: payType "2"
	 * and everything else.
	 */
	private void onCreateOrder() {
		RequestParams param = new RequestParams();
		param.addBodyParameter("productId", productId);
		param.addBodyParameter("type", "product");
		if (num > 0) {
			param.addBodyParameter("count", String.valueOf(num));
		}
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/order/add"
				,param , new HttpUtils.RequestCallback() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// orderId is stored before the detail request, so cancel and the payment
						// actions can use it even if the detail later fails to parse.
						orderId = JsonUtils.getJsonValue(response.result, "_id").toString();
						HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getDetail"
								+ "?id=" + orderId, new HttpUtils.RequestCallback() {
									@Override
									public void onSuccess(ResponseInfo<String> response) {
										try {
											JSONObject json = new JSONObject(response.result);
											orderNum = json.getString("num");
											order_detail_num.setText(json.getString("num"));
											order_detail_count.setText(json.getString("count"));
											order_detail_name.setText(json.getJSONObject("$product").getString("name"));
											order_detail_money.setText("￥" + json.getString("amount"));
											amount = json.getString("amount");
											productname = json.getJSONObject("$product").getString("name");
											// The "paytype" extra must be non-null here too.
											if (payType.equals("2")) {
												JSONArray arr = json.getJSONObject("$product").getJSONArray("serviceTypesInfo");
												for( int i = 0 ;i < arr.length();i++) {
													JSONObject item = arr.getJSONObject(i);
													String typeName = item.getString("serviceTypeName");
													int discount = json.getJSONObject("$product").getInt("discount");
													String dis = BigDecimal.valueOf(discount, 1).stripTrailingZeros().toPlainString();
													order_detail_type6.setText(dis + "折");
													if ("法律咨询".equals(typeName)) {
														((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
														int productCount = item.getInt("quantity");
														int countresult = productCount * Integer.parseInt(json.getString("count"));
														if (productCount == 9999999) {
															order_detail_type1.setText("无限次");
														}else {
															order_detail_type1.setText(countresult + "分钟");
														}

													}
													if ("合同起草".equals(typeName)) {
														((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
														order_detail_type2.setText(item.getString("quantity") + "份");
													}
													if ("合同审核".equals(typeName)) {
														((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
														order_detail_type3.setText(item.getString("quantity") + "份");
													}
													if ("签发律师函".equals(typeName)) {
														((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
														order_detail_type4.setText(item.getString("quantity") + "份");
													}
													if ("法律培训".equals(typeName)) {
														((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
														order_detail_type5.setText(item.getString("quantity") + "份");
													}
												}
												((View) order_detail_type7.getParent()).setVisibility(View.GONE);
											}else {
												// Single-service layout, built the same way as the
												// last branch of initOrder.
												hideAllView();
												String typeName = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getString("serviceTypeName");
												if ("法律咨询".equals(typeName)) {
													((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
													int productCount = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getInt("quantity");
													int countresult = productCount * Integer.parseInt(json.getString("count"));
													((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
													order_detail_type1.setText(countresult + "分钟");
												}
												if ("合同起草".equals(typeName)) {
													((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
													((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
													order_detail_type2.setText(json.getString("count") + "份");
												}
												if ("合同审核".equals(typeName)) {
													((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
													((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
													order_detail_type3.setText(json.getString("count") + "份");
												}								
												if ("签发律师函".equals(typeName)) {
													((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
													((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
													order_detail_type4.setText(json.getString("count") + "份");
												}
												if ("法律培训".equals(typeName)) {
													((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
													((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
													order_detail_type5.setText(json.getString("count") + "份");
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}

					@Override
					public void onFailure(String error, boolean catched) {
						// On failure orderId stays null; since myorderid is also null on this
						// path, later actions send no usable id.
						super.onFailure(error, catched);
					}
				});
	}

	/**
	 * Placeholder values shown until a detail response arrives; the contract-drafting row starts
	 * out hidden.
	 */
	private void initViews() {
		order_detail_count.setText("1");
		order_detail_type1.setText("1");
		((View) order_detail_type2.getParent()).setVisibility(View.GONE);
	}

	/**
	 * 隐藏所有服务类型行
	 */
	private void hideAllView(){	
		((View) order_detail_type1.getParent()).setVisibility(View.GONE);
		((View) order_detail_type2.getParent()).setVisibility(View.GONE);
		((View) order_detail_type3.getParent()).setVisibility(View.GONE);
		((View) order_detail_type4.getParent()).setVisibility(View.GONE);
		((View) order_detail_type5.getParent()).setVisibility(View.GONE);
		((View) order_detail_type6.getParent()).setVisibility(View.GONE);
		((View) order_detail_type7.getParent()).setVisibility(View.GONE);
	}

	/**
	 * 点击发票
	 * @param v
	 */
	@OnClick(R.id.order_detail_fapiao)
	public void fapiaoType(View v) {
		// Three outcomes, chosen by the label text. "未开具 >" does nothing. "开已具 >" opens the
		// invoice view with invoceid. Any other text opens the invoice form with request code
		// 5555; its result stores invoceid and switches the label to "开已具 >".
		if (!"未开具 >".equals(order_detail_fapiao.getText().toString())) {
			if ("开已具 >".equals(order_detail_fapiao.getText().toString())) {
				Intent intent = new Intent(this, LookFapiaoAcvitity.class);
				intent.putExtra("invoceid", invoceid);
				// A passed-in id takes precedence; otherwise the id of the order created on this
				// screen is used.
				intent.putExtra("orderid", myorderid == null ? orderId : myorderid);
				startActivity(intent);
			}else {
				Intent intent = new Intent(this, FapiaoAcvitity.class);
				intent.putExtra("amount", amount);
				if (myorderid == null) {
					intent.putExtra("orderid", orderId);
				}else {
					intent.putExtra("orderid", myorderid);
				}
				startActivityForResult(intent, 5555);
			}
		}
	}

	/**
	 * 点击返回
	 * @param v
	 */
	@OnClick(R.id.iv_back)
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * 点击取消按钮
	 * @param v
	 */
	@OnClick(R.id.cancel_btn)
	public void cancel(View v) {
		// The JSON body is built by concatenation, with the id inserted as it is. It sets status
		// "OS0004" and clears productCardId. If both ids are null, StringBuilder appends the text
		// "null" as the id.
		StringBuilder sb = new StringBuilder();
		if (orderId != null) {
			sb.append("{\"filter\":{\"id\":\"").append(orderId).append("\"}, \"data\":{\"status\":\"OS0004\",\"productCardId\":\"\"}}");
		}else {
			sb.append("{\"filter\":{\"id\":\"").append(myorderid).append("\"}, \"data\":{\"status\":\"OS0004\",\"productCardId\":\"\"}}");
		}
		RequestParams params = new RequestParams();
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached for
			// this name.
			params.setBodyEntity(new StringEntity(sb.toString(),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Declares the body as JSON, since it is sent as a raw entity rather than as form
		// parameters.
		params.addHeader("Content-Type", "application/json;charset=UTF-8");
		HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/order/update"
				,params , new HttpUtils.RequestCallback() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						showToast("订单取消成功。");
						// A successful cancel closes the screen; a failure only shows a toast and
						// leaves the screen open.
						finish();
					}

					@Override
					public void onFailure(String error, boolean catched) {
						showToast("订单取消失败。");
					}
				});
	}

	/**
	 * 点击去支付按钮
	 * @param v
	 */
	@OnClick(R.id.pay_btn)
	public void gopay(View v) {
		// This local hides the payType field: the payment route is decided from the text in the
		// pay-type row, which onActivityResult updates for request code 4444.
		String payType = order_detail_paytype.getText().toString();
		// "选择 >" is the text meaning no payment method has been chosen yet.
		if ("选择 >".equals(payType)) {
			showToast("还没有选择支付方式");
		}else {
			if ("支付宝".equals(payType)) {
				goAlipay();
			}else if ("银联支付".equals(payType)) {
				goUnipay();
			}else {
				// Any other method opens HuikuanAcvitity with the undiscounted amount, the order
				// id, orderNum and, if a coupon was chosen, its card id.
				Intent intent = new Intent(this, HuikuanAcvitity.class);
				intent.putExtra("amount", amount);
				if (myorderid == null) {
					intent.putExtra("orderid", orderId);
				}else {
					intent.putExtra("orderid", myorderid);
				}
				intent.putExtra("ordernum", orderNum);
				if (cardid != null) {
					intent.putExtra("cardID", cardid);
				}
				// Request code 7777 is not matched by any specific branch in onActivityResult, so
				// its result goes to the final branch, which reads the "pay_result" extra.
				startActivityForResult(intent, 7777);
			}
		}
	}

	/**
	 * 支付宝支付
	 */
	public void goAlipay() {
		// Builds the query from the order id and, if a coupon was chosen, the card id: for example
		// "?orderId=A1&cardId=C9". The response must contain orderInfo with amount and _id, plus
		// orderOption.product.description.
		String url = "?";
		if (orderId != null) {
			url = url + "orderId=" + orderId;
		} else {
			url = url + "orderId=" + myorderid;
		}
		if (cardid != null) {
			url += "&cardId=" + cardid;
		}
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getSafeCloudByAPP"
				+ url, new HttpUtils.RequestCallback() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject json = new JSONObject(response.result);
							
							JSONObject info = json.getJSONObject("orderInfo");
							// Passes productname from the detail response as the subject. It is
							// null if that response has not arrived yet, or if the order was
							// loaded with payType "3".
							AlipayUtils.payOrder(LookOrderDetailAcvitity.this, productname, json.getJSONObject("orderOption").getJSONObject("product").getString("description"), 
									info.getString("amount"),  info.getString("_id"), new Handler(){
								 /**
						          * 支付回调
						          */
					            @Override
					            public void handleMessage(Message msg) {
					                super.handleMessage(msg);
					                // The payment callback only logs message codes 0 and 1; it
					                // neither changes the screen nor reports the outcome to the
					                // user.
					                switch (msg.what) {
					                    case 0:
					                        Log.i("alipay", "check:0");
					                        break;
					                    case 1:
					                        Log.i("alipay", "redirect:1");
					                        break;
					                }
					            }
							});
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String error, boolean catched) {
						super.onFailure(error, catched);
					}
				});
	}

	/**
	 * 银联支付
	 */
	public void goUnipay() {
		// Uses the same query as goAlipay, but asks the server for a UnionPay transaction number,
		// read from the response key "tn".
		String url = "?";
		if (orderId != null) {
			url = url + "orderId=" + orderId;
		} else {
			url = url + "orderId=" + myorderid;
		}
		if (cardid != null) {
			url += "&cardId=" + cardid;
		}
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getOrderTn"
				+ url, new HttpUtils.RequestCallback() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Starts the UnionPay plugin with mode "00". Its result returns through
						// the final branch of onActivityResult.
						UPPayAssistEx.startPayByJAR(LookOrderDetailAcvitity.this, PayActivity.class, null, null,  JsonUtils.getJsonValue(response.result, "tn").toString(), "00");

					}

					@Override
					public void onFailure(String error, boolean catched) {
						super.onFailure(error, catched);
					}
				});
	}

	/**
	 * 未实现，始终返回0
	 * @param act
	 * @param tn
	 * @param serverIdentifier
	 * @return
	 */
	int startpay(Activity act, String tn, int serverIdentifier) {
		return 0;
	}

	/**
	 * 打开银联
	 * @param activity
	 * @param tn
	 * @param mode
	 */
	public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {		
		// Called by handleMessage once run() has produced a transaction number.
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null, tn, mode);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The message comes from run(): obj is the fetched transaction number, or null when the
		// fetch failed.
		Log.e(LOG_TAG, " " + msg.obj);
		// A null or empty result shows an error dialog instead of starting payment.
		if (msg.obj == null || ((String) msg.obj).length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("错误提示");
			builder.setMessage("网络连接失败,请重试!");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			String tn = (String) msg.obj;
			doStartUnionPayPlugin(this, tn, "00");
		}
		// Returning false lets the Handler's own handleMessage run as well; mHandler is a plain
		// Handler, so that step does nothing.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the screen unchanged.
		if (requestCode == 4444) {
			if (resultCode == RESULT_OK) {
				// The new text drives gopay's choice of payment route.
				order_detail_paytype.setText(data.getStringExtra("type"));
			}
		}else if (requestCode == 5555) {
			if (resultCode == RESULT_OK) {
				// Stored for fapiaoType, which passes it to the invoice view once the label reads
				// "开已具 >".
				invoceid = data.getStringExtra("invoceid");
				order_detail_fapiao.setText("开已具 >");
			}
		}
		else if (requestCode == 6666) {
			if (resultCode == RESULT_OK) {
				// The card id is added to the Alipay and UnionPay queries and to the
				// HuikuanAcvitity extras.
				cardid = data.getStringExtra("cardId");
				// Read as an int, defaulting to 0 when the extra is missing.
				cardAmount = data.getIntExtra("couponInfo", 0);
				order_detail_youhui.setText("已选择");
				// The coupon value is subtracted from the amount: amount "100" with couponInfo 20
				// shows "80", and "99.50" shows "79.50", without the ￥ prefix. Before the detail has
				// arrived there is no amount to subtract from. The amount field itself is not
				// changed, so the invoice and transfer screens still receive the undiscounted amount.
				if (amount != null) order_detail_money.setText(new BigDecimal(amount).subtract(new BigDecimal(cardAmount)).toPlainString());
			}
		}else {
			// Handles every other request code, including 7777 and the UnionPay plugin; a result
			// with no data is ignored.
			if (data == null) {
				return;
			}
			String msg = "";
			/*
			 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败
			 * ，支付取消
			 */
			String str = data.getExtras().getString("pay_result");
			// The comparison ignores case, so "SUCCESS" also counts as success.
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {

				msg = "用户取消了支付";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void run() {
		// tn stays null if any step throws, and the null is still posted, so handleMessage then
		// shows its error dialog.
		String tn = null;
		InputStream is;
		try {
			String url = TN_URL_01;
			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			// 120000 ms allows two minutes to connect; no read timeout is set, so reading can
			// block longer.
			ucon.setConnectTimeout(120000);
			is = ucon.getInputStream();
			int i = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Copies the response one byte at a time until end of stream, so the buffer holds the
			// whole body.
			while ((i = is.read()) != -1) {
				baos.write(i);
			}

			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			tn = baos.toString();
			is.close();
			baos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Posting through mHandler moves the result onto the handler's thread, where handleMessage
		// can build dialogs.
		Message msg = mHandler.obtainMessage();
		msg.obj = tn;
		mHandler.sendMessage(msg);

	}

}
