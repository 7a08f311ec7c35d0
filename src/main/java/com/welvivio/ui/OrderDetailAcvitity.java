/*
 * Shows one order's details and lets the user pay for it, cancel it, pick a coupon or a payment
 * type, or ask for an invoice. onCreate either posts a new order and then loads its detail, or
 * loads the detail of an order id passed in the intent. Both replies fill the same labels and
 * store amount and productname, which the invoice, transfer and payment paths read later. Choices
 * made in child screens come back through onActivityResult by request code. run() fetches a
 * transaction number and posts it to mHandler, whose callback, handleMessage, starts the payment
 * plugin or shows an error.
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
import com.welvivio.app.BaseApplication;
import com.welvivio.app.DataHolder;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.BaseDialog;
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
 * The activity is its own Handler.Callback, because mHandler is built with this. A message that
 * run() posts to it is therefore handled by handleMessage below.
 */
public class OrderDetailAcvitity extends BaseActivity implements Handler.Callback,Runnable{

    /**
     * Read only by run(), which fetches a transaction number from it as plain text.
     */
    private static final String TN_URL_01 = "http://202.101.25.178:8080/sim/gettn";
    /**
     * Taken from the "paytype" extra. "2" selects the multi-service layout in both detail replies,
     * and "1" locks the coupon label. Both replies call equals on it, so the extra must be
     * present.
     */
    private String payType;
    /**
     * Integer.parseInt of the "num" extra, so a missing or non-numeric extra throws in onCreate.
     * It is sent to the server as count only when above zero.
     */
    private int num;//订单个数
    private String payServerNum;
    private Context mContext = null;
    private int mGoodsIdx = 0;
    /**
     * Created in onCreate with this activity as its callback; run() is the only shown sender.
     */
    private Handler mHandler = null;
    private String productId;
    /**
     * The "orderid" extra. Null means this screen must create the order itself.
     */
    private String myorderid;
    private String orderNum;
    /**
     * The "_id" that /order/add returns. It is set only when myorderid is null, so at most one of
     * the two ids is filled.
     */
    private String orderId;
    /**
     * Comes from the detail's "invoice" field or from the invoice screen's result, and is handed
     * to the invoice viewer.
     */
    private String invoceid;
    /**
     * Coupon id returned by the coupon screen. When set, it is appended as cardId to both payment
     * queries and passed to the transfer screen.
     */
    private String cardid;
    /**
     * Read as a percentage off for CP0001 coupons and as a flat sum to subtract for any other
     * type. It defaults to 0 when the extra is absent.
     */
    private int cardAmount;
    /**
     * The order amount kept as the server's string, unparsed. It stays null until a detail reply
     * arrives, which onActivityResult checks before applying a coupon.
     */
    private String amount;
    private String cardType;
    /**
     * Product name from the detail reply, passed to AlipayUtils.payOrder.
     */
    private String productname;

    /**
     * Built on the first cancel click and reused afterwards. Its listener reads orderId and
     * myorderid when clicked, so it always sees their current values.
     */
    BaseDialog cancelDialog;

    /**
     * Header labels, filled from whichever detail reply arrives.
     */
    @ViewInject(R.id.order_detail_name) TextView order_detail_name;
    @ViewInject(R.id.order_detail_num) TextView order_detail_num;
    @ViewInject(R.id.order_detail_count) TextView order_detail_count;

    /**
     * type1 to type5 each show one service type's amount, and type6 shows the discount. Visibility
     * is always toggled on each label's parent row, not on the TextView itself.
     */
    @ViewInject(R.id.order_detail_type1) TextView order_detail_type1;
    @ViewInject(R.id.order_detail_type2) TextView order_detail_type2;
    @ViewInject(R.id.order_detail_type3) TextView order_detail_type3;
    @ViewInject(R.id.order_detail_type4) TextView order_detail_type4;
    @ViewInject(R.id.order_detail_type5) TextView order_detail_type5;
    @ViewInject(R.id.order_detail_type6) TextView order_detail_type6;
    @ViewInject(R.id.order_detail_type7) TextView order_detail_type7;
    /**
     * Its text doubles as state: "选择 >" means no payment type has been chosen, and gopay
     * dispatches on the exact label text.
     */
    @ViewInject(R.id.order_detail_paytype) TextView order_detail_paytype;
    /**
     * The text "专项购买不可使用" stops selectYouhui from opening the coupon screen, and "已选择" marks a
     * chosen coupon.
     */
    @ViewInject(R.id.order_detail_youhui) TextView order_detail_youhui;
    /**
     * The text "已开具" switches a click from requesting an invoice to viewing one.
     */
    @ViewInject(R.id.order_detail_fapiao) TextView order_detail_fapiao;
    @ViewInject(R.id.order_detail_money) TextView order_detail_money;


    @ViewInject(R.id.pay_btn) Button pay_btn;
    @ViewInject(R.id.cancel_btn) Button cancel_btn;


    /**
     * Views get their defaults before the extras are read. The detail requests are asynchronous,
     * so their replies overwrite these labels later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);

        initViews();
        payType = getIntent().getStringExtra("paytype");

        num = Integer.parseInt(getIntent().getStringExtra("num"));
        payServerNum = "0";
        productId = getIntent().getStringExtra("productId");
        myorderid = getIntent().getStringExtra("orderid");

        mHandler = new Handler(this);

        Log.i("test", "payType ="+payType);
        Log.i("test", "num = "+num);
        Log.i("test", "productId = "+productId);
        Log.i("test", "myorderid = "+myorderid);

        // With no order id given, a new order is created first; otherwise the existing order is
        // only fetched.
        if(myorderid == null){
            onCreateOrder();
        }else{//如果订单id存在的话
            initOrder();
        }

        // Runs right after the request is sent, so this label is set before any reply arrives.
        if("1".equals(payType)){
            order_detail_youhui.setText("专项购买不可使用");
        }
    }

    /**
     * Fetches the existing order's detail and fills the labels. A JSONException stops filling
     * partway, leaving the earlier labels set and the later ones at their defaults.
     */
    private void initOrder() {
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS+ "/order/getDetail?id="+ myorderid,new HttpUtils.RequestCallback() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);

                            // The invoice id is stored here, before the labels are filled, so that
                            // an exception while parsing the labels still leaves it available to
                            // the invoice viewer.
                            if(json.has("invoice")){
                                invoceid = json.getString("invoice");
                            }

                            order_detail_num.setText(json.getString("num"));
                            order_detail_count.setText(json.getString("count"));
                            order_detail_name.setText(json.getJSONObject("$product").getString("name"));
                            order_detail_money.setText("￥" + json.getString("amount"));
                            // Stored for the coupon arithmetic in onActivityResult and for the
                            // invoice and transfer screens.
                            amount = json.getString("amount");

                            productname = json.getJSONObject("$product").getString("name");
                            // Multi-service products show one row per entry in serviceTypesInfo.
                            // No rows are hidden first, so unmatched rows keep their layout
                            // visibility, except type2, which initViews hid.
                            if (payType.equals("2")) {
                                JSONArray arr = json.getJSONObject("$product").getJSONArray("serviceTypesInfo");
                                // The discount label is set inside the loop, so an empty
                                // serviceTypesInfo leaves it unset.
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    String typeName = item.getString("serviceTypeName");

                                    int discount = json.getJSONObject("$product").getInt("discount");
                                    // The server's discount is in tenths of 折: 85 shows "8.5折" and
                                    // 80 shows "8折".
                                    String dis = BigDecimal.valueOf(discount, 1).stripTrailingZeros().toPlainString();
                                    order_detail_type6.setText(dis + "折");

                                    if ("法律咨询".equals(typeName)) {
                                        ((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
                                        // Minutes are the per-product quantity times the order
                                        // count: count "3" with quantity 30 shows "90分钟". A
                                        // quantity of 9999999 shows "无限次", whatever the count.
                                        int productCount = item.getInt("quantity");
                                        int countresult = Integer.parseInt(json.getString("count")) * productCount;

                                        if (productCount == 9999999) {
                                            order_detail_type1.setText("无限次");
                                        } else {
                                            order_detail_type1.setText(countresult + "分钟");
                                        }
                                    }
                                    if ("合同起草".equals(typeName)) {
                                        ((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
                                        // The other four types show the per-product quantity as
                                        // is, not multiplied by count.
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
                            } else {
                                // A single-service product first hides every row, the discount row
                                // included, and then shows only the matching row plus type7's row.
                                hideAllView();
                                // Only the first serviceTypesInfo entry is read. An empty array
                                // throws JSONException, which the catch below absorbs.
                                String typeName = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getString("serviceTypeName");
                                // Here minutes are again count times quantity, "2" and 60 giving
                                // "120分钟", with no special case for 9999999.
                                if ("法律咨询".equals(typeName)) {
                                    ((View) order_detail_type1.getParent()).setVisibility(View.VISIBLE);
                                    int productCount = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getInt("quantity");
                                    int countresult = Integer.parseInt(json.getString("count")) * productCount;

                                    ((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                    order_detail_type1.setText(countresult + "分钟");
                                }
                                if ("合同起草".equals(typeName)) {
                                    ((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
                                    ((View) order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                    // The four document types show the order count, not the
                                    // product quantity.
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

                            // Setting this label makes fapiaoType open the viewer instead of the
                            // request form.
                            if(json.has("invoice")) {
                                Log.i("test", " 单据 = " + json.has("invoice"));
                                order_detail_fapiao.setText("已开具");
                            }

                            // Both buttons are hidden only when the status is OS0001 and a
                            // payProof field is also present.
                            if("OS0001".equals(json.getString("status"))){
                                if(json.has("payProof")){
                                    pay_btn.setVisibility(View.GONE);
                                    cancel_btn.setVisibility(View.GONE);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Chains two requests. It posts /order/add with the product and count, then reads the returned
     * _id and fetches that order's detail. The second request starts only from the first one's
     * success callback.
     */
    private void onCreateOrder() {
        // 请求第一个接口————生成订单。
        RequestParams param = new RequestParams();
        param.addBodyParameter("productId", productId);
        param.addBodyParameter("type", "product");
        // A count of zero or less is left out of the body entirely.
        if (num > 0) {
            param.addBodyParameter("count", String.valueOf(num));
        }
        HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/order/add", param, new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // orderId is set before the detail request, so cancel and payment clicks made
                // while that request is in flight already use the new id.
                orderId = JsonUtils.getJsonValue(responseInfo.result, "_id").toString();

                Log.i("test", "第一次 orderId = " + orderId);
                // 请求第二个接口————查询当前订单
                HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getDetail?id="
                        + orderId,
                        new HttpUtils.RequestCallback() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // The reply is parsed exactly as in initOrder. The only
                                    // difference is the productCardId check, which initOrder does
                                    // not make.
                                    JSONObject json = new JSONObject(
                                            responseInfo.result);

                                    Log.i("test", "json 1 = " + json);
                                    order_detail_num.setText(json
                                            .getString("num"));
                                    order_detail_count.setText(json
                                            .getString("count"));
                                    order_detail_name
                                            .setText(json.getJSONObject(
                                                    "$product").getString("name"));
                                    order_detail_money.setText("￥"
                                            + json.getString("amount"));
                                    amount = json.getString("amount");

                                    productname = json.getJSONObject(
                                            "$product").getString("name");

                                    // An order that already has a coupon attached marks the coupon
                                    // label as chosen. This can overwrite the label set for
                                    // payType "1", because the reply arrives after onCreate.
                                    if(json.has("productCardId")){
                                        order_detail_youhui.setText("已选择");
                                    }

                                    // The same two layouts as initOrder: one row per service for
                                    // "2", otherwise the first service only, with count-based
                                    // figures.
                                    if (payType.equals("2")) {
                                        JSONArray arr = json.getJSONObject(
                                                "$product").getJSONArray(
                                                "serviceTypesInfo");
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject item = arr
                                                    .getJSONObject(i);
                                            String typeName = item
                                                    .getString("serviceTypeName");

                                            int discount = json.getJSONObject("$product").getInt("discount");
                                            String dis = BigDecimal.valueOf(discount, 1).stripTrailingZeros().toPlainString();
                                            order_detail_type6.setText(dis + "折");

                                            if ("法律咨询".equals(typeName)) {
                                                ((View) order_detail_type1
                                                        .getParent())
                                                        .setVisibility(View.VISIBLE);
                                                int productCount = item
                                                        .getInt("quantity");
                                                int countresult = Integer
                                                        .parseInt(json
                                                                .getString("count"))
                                                        * productCount;
                                                // As in initOrder, 9999999 shows "无限次", and any
                                                // other quantity shows count × quantity minutes.
                                                if (productCount == 9999999) {
                                                    order_detail_type1
                                                            .setText("无限次");
                                                } else {
                                                    order_detail_type1
                                                            .setText(countresult
                                                                    + "分钟");
                                                }
                                            }
                                            if ("合同起草".equals(typeName)) {
                                                ((View) order_detail_type2
                                                        .getParent())
                                                        .setVisibility(View.VISIBLE);
                                                order_detail_type2.setText(item
                                                        .getString("quantity")
                                                        + "份");
                                            }
                                            if ("合同审核".equals(typeName)) {
                                                ((View) order_detail_type3
                                                        .getParent())
                                                        .setVisibility(View.VISIBLE);
                                                order_detail_type3.setText(item
                                                        .getString("quantity")
                                                        + "份");
                                            }
                                            if ("签发律师函".equals(typeName)) {
                                                ((View) order_detail_type4
                                                        .getParent())
                                                        .setVisibility(View.VISIBLE);
                                                order_detail_type4.setText(item
                                                        .getString("quantity")
                                                        + "份");
                                            }
                                            if ("法律培训".equals(typeName)) {
                                                ((View) order_detail_type5
                                                        .getParent())
                                                        .setVisibility(View.VISIBLE);
                                                order_detail_type5.setText(item
                                                        .getString("quantity")
                                                        + "份");
                                            }
                                        }
                                        ((View) order_detail_type7.getParent())
                                                .setVisibility(View.GONE);
                                    } else {
                                        // Every row, type6's included, is hidden before the one
                                        // matching row and type7's row are shown.
                                        hideAllView();
                                        String typeName = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getString("serviceTypeName");
                                        if ("法律咨询".equals(typeName)) {
                                            ((View)order_detail_type1.getParent()).setVisibility(View.VISIBLE);
                                            int productCount = json.getJSONObject("$product").getJSONArray("serviceTypesInfo").getJSONObject(0).getInt("quantity");
                                            int countresult = Integer.parseInt(json.getString("count")) * productCount;

                                            ((View)order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                            order_detail_type1.setText(countresult+"分钟");
                                        }
                                        if ("合同起草".equals(typeName)) {
                                            ((View) order_detail_type2.getParent()).setVisibility(View.VISIBLE);
                                            ((View)order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                            order_detail_type2.setText(json.getString("count")+"份");
                                        }
                                        if ("合同审核".equals(typeName)) {
                                            ((View) order_detail_type3.getParent()).setVisibility(View.VISIBLE);
                                            ((View)order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                            order_detail_type3.setText(json.getString("count")+"份");
                                        }
                                        if ("签发律师函".equals(typeName)) {
                                            ((View) order_detail_type4.getParent()).setVisibility(View.VISIBLE);
                                            ((View)order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                            order_detail_type4.setText(json.getString("count")+"份");
                                        }
                                        if ("法律培训".equals(typeName)) {
                                            ((View) order_detail_type5.getParent()).setVisibility(View.VISIBLE);
                                            ((View)order_detail_type7.getParent()).setVisibility(View.VISIBLE);
                                            order_detail_type5.setText(json.getString("count")+"份");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            }

            @Override
            public void onFailure(String error, boolean msg) {
                // Delegates to the shared callback. No label changes here, so the screen keeps its
                // initViews defaults.
                super.onFailure(error, msg);
            }
        });// end 请求第一个接口
    }

    /**
     * Placeholder state shown until a detail reply arrives: count and type1 read "1", and type2's
     * row is hidden.
     */
    private void initViews() {

        order_detail_count.setText("1");
        order_detail_type1.setText("1");
        ((View) order_detail_type2.getParent())
                .setVisibility(View.GONE);
    }
    /**
     * Hides the parent row of all seven type labels. Callers then show only the rows they need.
     */
    private void hideAllView(){
        ((View) order_detail_type1.getParent()).setVisibility(View.GONE);
        ((View)order_detail_type2.getParent()).setVisibility(View.GONE);
        ((View) order_detail_type3.getParent()).setVisibility(View.GONE);
        ((View) order_detail_type4.getParent()).setVisibility(View.GONE);
        ((View) order_detail_type5.getParent()).setVisibility(View.GONE);
        ((View) order_detail_type6.getParent()).setVisibility(View.GONE);
        ((View) order_detail_type7.getParent()).setVisibility(View.GONE);
    }

    /**
     * Request code 4444. The returned "type" extra becomes the label text that gopay dispatches
     * on.
     */
    @OnClick(R.id.order_detail_paytype)
    public void selectType(View view) {
        Intent intent = new Intent(this, PayTypeSelectAcvitity.class);
        startActivityForResult(intent, 4444);
    }
    /**
     * The coupon screen opens under request code 6666, unless the label marks a purchase where
     * coupons are blocked.
     */
    @OnClick(R.id.order_detail_youhui)
    public void selectYouhui(View view) {
        if(!"专项购买不可使用".equals(order_detail_youhui.getText().toString())){
            Intent intent = new Intent(this, YouhuiAcvitity.class);
            startActivityForResult(intent,6666);
        }
    }
    /**
     * The label text picks the branch. Viewing an existing invoice needs no result; requesting one
     * uses code 5555 and sets the label on RESULT_OK.
     */
    @OnClick(R.id.order_detail_fapiao)
    public void fapiaoType(View view) {
        if("已开具".equals(order_detail_fapiao.getText().toString())){
            Intent intent = new Intent(this, LookFapiaoAcvitity.class);
            intent.putExtra("invoceid", invoceid);
            // Whichever id exists is sent, since onCreate fills only one of them.
            intent.putExtra("orderid", myorderid == null ? orderId : myorderid);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, FapiaoAcvitity.class);
            intent.putExtra("amount", amount);

            if(myorderid == null){
                intent.putExtra("orderid", orderId);
            }else{
                intent.putExtra("orderid", myorderid);
            }
            startActivityForResult(intent, 5555);
        }
    }
    @OnClick( R.id.back)
    public void back(View view) {
        onBackPressed();
    }
    /**
     * The confirmation dialog is built on the first click and shown every time after that.
     */
    @OnClick(R.id.cancel_btn)
    public void cancel(View view) {
        if (cancelDialog == null) {
            cancelDialog = new BaseDialog(this);
            cancelDialog.setMessageText("您确定要取消订单？");
            cancelDialog.setOnClickListener(new BaseDialog.OnClickListener() {
                @Override
                public void onRightClick(BaseDialog baseDialog) {
                    // The dialog closes first. If the user is not logged in, no request is sent
                    // and the screen stays as it is.
                    baseDialog.dismiss();
                    if(DataHolder.getInstance().isLogin(OrderDetailAcvitity.this)){
                        StringBuilder sb = new StringBuilder();
                        if(orderId != null) {
                            // The created orderId takes priority, then the passed-in id. The body
                            // sets status OS0004 and clears productCardId in one update.
                            sb.append("{\"filter\":{\"id\":\"").append(orderId).append("\"}, \"data\":{\"status\":\"OS0004\",\"productCardId\":\"\"}}");
                        }else {
                            sb.append("{\"filter\":{\"id\":\"").append(myorderid).append("\"}, \"data\":{\"status\":\"OS0004\",\"productCardId\":\"\"}}");
                        }
                        RequestParams params = new RequestParams();
                        try {
                            // Java always supports UTF-8, so this catch is not reached in
                            // practice.
                            params.setBodyEntity(new StringEntity(sb.toString(),
                                    "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The header marks the body as JSON for /order/update.
                        params.addHeader("Content-Type",
                                "application/json;charset=UTF-8");

                        HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/order/update", params, new HttpUtils.RequestCallback() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The screen closes only after the server accepts the cancel.
                                showToast("订单取消成功。");
                                finish();
                            }

                            @Override
                            public void onFailure(String error, boolean msg) {
                                // On failure the screen stays open, so the user can try again.
                                showToast("订单取消失败。");
                            }
                        });
                    }
                }

                @Override
                public void onLeftClick(BaseDialog baseDialog) {
                    baseDialog.dismiss();
                }
            });
        }
        cancelDialog.show();
    }
    /**
     * Reads the payment-type label rather than the payType field; the local variable shadows the
     * field.
     */
    @OnClick(R.id.pay_btn)
    public void gopay(View view) {
        String payType = order_detail_paytype.getText().toString();



        // "选择 >" is the unchosen label, and paying is refused while it shows.
        if("选择 >".equals(payType)){
            showToast("还没有选择支付方式");
        }else {
            // The button is disabled, and a Runnable is handed to BaseApplication with 2000 to
            // enable it again. This blocks repeated taps while a payment starts.
            pay_btn.setEnabled(false);
            BaseApplication.getBaseApplication().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check keeps the delayed Runnable from touching a button on a screen that
                    // is finishing.
                    if(!isFinishing() && pay_btn!=null){
                        pay_btn.setEnabled(true);
                    }
                }
            }, 2000);
            // Only "支付宝" and "银联支付" have in-app flows. Any other chosen label goes to the transfer
            // screen.
            if ("支付宝".equals(payType)) {
                    goAlipay();
            }
            else if("银联支付".equals(payType)){
                    goUnipay();
                }
            else{
                    // The transfer screen gets the detail's amount, the current order id and
                    // number, and the coupon id when one is chosen.
                    Intent intent = new Intent(this, HuikuanAcvitity.class);
                    intent.putExtra("amount", amount);

                    if(myorderid == null){
                      intent.putExtra("orderid", orderId);
                    }else{
                       intent.putExtra("orderid", myorderid);
                    }
                    intent.putExtra("ordernum", order_detail_num.getText().toString());

                    if(cardid != null){
                        intent.putExtra("cardID", cardid);
                    }

                    startActivityForResult(intent, 7777);

                    // This screen finishes right after starting the transfer screen.
                    finish();
            }
        }
    }

    //支付宝支付
    public void goAlipay(){

        // Builds the query by hand. With orderId "a1" and cardid "c9", for example, it gives
        // "?orderId=a1&cardId=c9", and cardId is left out when no coupon is chosen.
        String url =  "?";
        if(orderId != null){
            url += "orderId="+ orderId;
        }else{
            url += "orderId="+ myorderid;
        }
        if(cardid != null){
            url += "&cardId="+ cardid;
        }
        // The reply must hold orderInfo (amount, _id) and orderOption.product.description. Any
        // missing key throws JSONException, which is caught below, and no payment starts.
        HttpUtils.get( AppConfig.URL_ROOT_HTTPS + "/order/getSafeCloudByAPP" + url, new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    JSONObject info = json.getJSONObject("orderInfo");
                    // The amount and id passed on are the server's values from orderInfo, not the
                    // labels shown on this screen.
                    AlipayUtils.payOrder(OrderDetailAcvitity.this,
                            productname,
                            json.getJSONObject("orderOption").getJSONObject("product").getString("description"),
                            info.getString("amount"),
                            info.getString("_id"),
                            new Handler(){
                                // what 1 carries the result string, and what 0 is only logged.
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    switch (msg.what) {
                                        case 1:
                                            Log.i("alipay", "redirect:" + msg.what);
                                            String strRet = (String) msg.obj;

                                            // The status is cut out between "resultStatus={" (14
                                            // characters) and "};memo=". For
                                            // "resultStatus={9000};memo={}", start is 0 + 14, end
                                            // is 18, and the result is "9000".
                                            String tradeStatus = "resultStatus=";
                                            tradeStatus += "{";
                                            int imemoStart = strRet.indexOf("resultStatus=");
                                            imemoStart += tradeStatus.length();
                                            int imemoEnd = strRet.indexOf("};memo=");
                                            tradeStatus = strRet.substring(imemoStart, imemoEnd);
                                            // Only "9000" opens the order list and closes this
                                            // screen. Any other status leaves the screen as it is,
                                            // without a message.
                                            if(tradeStatus.equals("9000")){
                                                showToast("付款成功。");
                                                startActivity(OrderActivity.class);
                                                finish();
                                            }
                                            break;
                                        case 0:
                                            Log.i("alipay", "check:" + msg.what);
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

            @Override
            public void onFailure(String error, boolean msg) {
                super.onFailure(error, msg);
            }
        });



    }
    //银联支付
    public void goUnipay(){

        // Same query as goAlipay: the created orderId wins, and cardId is added only when a coupon
        // is chosen.
        String url =  "?";
        if(orderId != null){
            url += "orderId="+ orderId;
        }else{
            url += "orderId="+ myorderid;
        }
        if(cardid != null){
            url += "&cardId="+ cardid;
        }
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getOrderTn"
                + url, new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                    // The "tn" field of the reply is the transaction number the plugin needs.
                    String tn = JsonUtils.getJsonValue(responseInfo.result, "tn").toString();

                    // The plugin is started with mMode. Its result, like any request code other
                    // than the three picker codes, reaches the last branch of onActivityResult.
                    UPPayAssistEx.startPayByJAR(OrderDetailAcvitity.this, PayActivity.class, null, null, tn, mMode);
            }

            @Override
            public void onFailure(String error, boolean msg) {
                super.onFailure(error, msg);
            }
        });
    }

    /**
     * Mode string passed unchanged to every plugin start in this class.
     */
    private final String mMode = "00";
    /**
     * Tag for the log line in handleMessage.
     */
    public static final String LOG_TAG = "PayDemo";
    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;

    /**
     * 启动支付控件
     */
    public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
        // Same plugin start as goUnipay, except that the caller supplies the activity and the
        // mode.
        UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null,
                tn, mode);

    }

    int startpay(Activity activity, String tn, int goodsIndex) {
        return 0;
    }

    /**
     * Receives the transaction number that run() posts. Returning false lets the Handler's own
     * handleMessage run after this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.e(LOG_TAG, " " + msg.obj);

        // The null test comes first, so the cast runs only on a non-null obj, which must then be a
        // String. An empty or missing number means the fetch failed, and an error dialog is shown
        // instead.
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
            doStartUnionPayPlugin(this, tn, mMode);
        }
        return false;
    }

    /**
     * The three picker codes act only on RESULT_OK. Every other code is treated as a payment
     * plugin result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode==4444){
            if(resultCode==RESULT_OK){
                // The chosen type's text replaces the label, which gopay then matches.
                order_detail_paytype.setText(data.getStringExtra("type"));
            }
        }else if(requestCode==5555){
            if(resultCode==RESULT_OK) {
                // The new invoice id is kept for the viewer, and the label flips so the next click
                // opens it.
                invoceid = data.getStringExtra("invoceid");
                order_detail_fapiao.setText("已开具");
            }
        }else if(requestCode==6666){
            // Coupon id, value and type all come from the coupon screen's result. The label shows
            // "已选择" even when no amount is known yet.
            if(resultCode==RESULT_OK) {
                cardid = data.getStringExtra("cardId");
                cardAmount = data.getIntExtra("couponInfo", 0);
                cardType = data.getStringExtra("couponType");

                order_detail_youhui.setText("已选择");

                // A coupon chosen before the detail has arrived changes no figure: the detail's
                // reply shows the amount.
                if(amount == null) return;
                if("CP0001".equals(cardType)){
                    // CP0001 coupons are a percentage off: an amount of "200" with cardAmount 20
                    // gives 200*80*0.01 = 160.0. The result is a double, so the label shows
                    // "160.0"; "199.50" shows "159.6".
                    order_detail_money.setText(String.valueOf(Double.parseDouble(amount)*(100-cardAmount)*0.01));
                }else{//否则就是满减
                    // Any other coupon type is subtracted directly: "200" minus 30 shows "170" and
                    // "199.50" shows "169.50". A coupon larger than the amount gives a negative figure.
                    order_detail_money.setText(new BigDecimal(amount).subtract(new BigDecimal(cardAmount)).toPlainString());
                }
            }
        }else {
            // Plugin result branch. Without data there is nothing to read, so the method returns.
            String str = "";
            if (data == null) {
                return;
            }
            Bundle extra = data.getExtras();
            // Reads the "pay_result" extra, which must be present, since equalsIgnoreCase is
            // called on it.
            str = extra.getString("pay_result");
            String msg = "";
            // Both "success" and any unrecognized value show the success message and open the
            // order list. "fail" shows a toast and stops.
            if (str.equalsIgnoreCase("success")) {
                msg = "付款成功，请等待法率网的开通服务通知。";
            } else if (str.equalsIgnoreCase("fail")) {
                msg = "支付失败！";
                showToast(msg);
                return;
            } else if (str.equalsIgnoreCase("cancel")) {
                // A cancelled payment returns silently, leaving this screen unchanged.
                return;
            } else {
                msg = "付款成功，请等待法率网的开通服务通知。";
            }
            showToast(msg);
            // The order list is opened, but this screen is not finished here.
            startActivity(OrderActivity.class);
        }

    }

    // 从服务器获取交易流水号tn
    @Override
    public void run() {
        // tn stays null if anything below throws, and handleMessage then shows the network error
        // dialog.
        String tn = null;
        InputStream is;
        try {
            String url = TN_URL_01;

            URL myURL = new URL(url);
            URLConnection ucon = myURL.openConnection();
            // The 120000 ms timeout is two minutes for the connect only; reads have no timeout set
            // here.
            ucon.setConnectTimeout(120000);
            is = ucon.getInputStream();
            int i;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the body one byte at a time until the stream reports -1 at its end.
            while ((i = is.read()) != -1) {
                baos.write(i);
            }

            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            tn = baos.toString();
            is.close();
            baos.close();

        } catch (Exception e) {
            // Any failure, including Android's refusal of network calls on the main thread, is
            // only printed. This method must therefore run off the main thread to fetch anything.
            e.printStackTrace();
        }

        // The message is sent on success and failure alike, so handleMessage always runs once for
        // each call to run().
        Message msg = mHandler.obtainMessage();
        msg.obj = tn;
        mHandler.sendMessage(msg);
    }
}
