/*
 * Shows the user's legal-steward package: the order number, order date and expiry date of a
 * matching order, plus total, used and remaining counts for four services. onCreate fires five
 * separate GET requests through HttpUtils, one for the order list and one per service type. Each
 * callback parses its own JSON and writes only its own TextViews, so responses can land in any
 * order. The @ViewInject fields are the views these callbacks write to, and the @OnClick methods
 * open the purchase, upload, service-call and per-service screens. A Timer and a TimerTask that
 * repeats the same five requests live with the activity, and the timer is cancelled in onDestroy.
 */
package com.welvivio.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.ServiceCallDialog;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

//法律管家
public class WoStewardActivity extends BaseActivity{
    protected static final JSONObject JSONObject = null;

    @ViewInject(R.id.dingdan_hao)
    TextView dingdan;
    @ViewInject(R.id.xiadanriqi)
    TextView  xiadan;
    @ViewInject(R.id.daoqiriqi)
    TextView daoqi;

    //法律资询
    @ViewInject(R.id.flzx_zong)
    TextView flzx_zong;

    @ViewInject(R.id.flzx_yi)
    TextView flzx_yi;
    @ViewInject(R.id.flzx_sheng)
    TextView flzx_sheng;

    //法律起草
    @ViewInject(R.id.flqc_zong)
    TextView flqc_zong;
    @ViewInject(R.id.flqc_yi)
    TextView flqc_yi;
    @ViewInject(R.id.flqc_sheng)
    TextView flqc_sheng;

    //法律审核
    @ViewInject(R.id.flsh_zong)
    TextView flsh_zong;
    @ViewInject(R.id.flsh_yi)
    TextView flsh_yi;
    @ViewInject(R.id.flsh_sheng)
    TextView flsh_sheng;

    //律师函
    @ViewInject(R.id.flls_zong)
    TextView flls_zong;
    @ViewInject(R.id.flls_yi)
    TextView flls_yi;
    @ViewInject(R.id.flls_sheng)
    TextView flls_sheng;

    @ViewInject(R.id.taocan_xinxi)
    LinearLayout taocan_xinxi;
    @ViewInject(R.id.goumai_id)
    LinearLayout goumai_id;
    @ViewInject(R.id.Wo_Steward_mei)
    TextView Wo_Steward_mei;//当未购买 是显示的内容

    /**
     * Built on the first tap of the call-service button and reused on every later tap.
     */
    Dialog callDialog;
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread rather than the UI thread, and repeats exactly the five
     * requests that onCreate makes.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            getConsultUseInfo();
            getDraftUseInfo();
            getReviewUseInfo();
            getLetterUseInfo();
            getDingdan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_steward);
        getDingdan();
        getConsultUseInfo();
        getDraftUseInfo();
        getReviewUseInfo();
        getLetterUseInfo();
        Log.i("test", "dingdan.getText() = "+dingdan.getText());

    }

    @Override
    protected void onDestroy() {
        // The timer's thread runs until the timer is cancelled.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Asks for orders with status OS0005 and scans them for the first whose $product has classify
     * PC0002, filling the order number, order date and expiry views from that order. The loop
     * bound is the response's totalItems, read with optInt, so it is 0 when that key is absent and
     * the views are then left untouched. Any parse error or missing key ends the scan in the
     * catch, which keeps whatever was already written.
     */
    private void getDingdan() {
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/list?status=" + "OS0005", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    JSONObject jo = new JSONObject(response.result);
                    JSONArray items = jo.getJSONArray("items");
                    int totalItems = jo.optInt("totalItems");
                    Log.i("test", "temp.temp =   "+items);
                    Log.i("test", "response.result =   "+response.result);
                    int i = 0;
                    for (; i< totalItems ; i++) {
                        Log.i("test", "000000000");
                        JSONObject item = (JSONObject) items.get(i);
                        JSONObject product = item.optJSONObject("$product");
                        Log.i("test", "a = "+product);
                        // An order with no $product object switches the screen to its
                        // not-purchased state: the empty-state text shows, and the package block
                        // and buy button hide. The loop keeps going, so a later matching order can
                        // still fill the fields, but nothing in this method shows the package
                        // block again.
                        if (product == null || "".equals(product)) {
                            Log.i("test", "等于空");
                            Wo_Steward_mei.setVisibility(View.VISIBLE);
                            taocan_xinxi.setVisibility(View.GONE);
                            goumai_id.setVisibility(View.GONE);

                        }else {
                            Log.i("test", "不等于空");
                            String classify = product.optString("classify");
                            String classify_1="PC0002";
                            // Only PC0002 products count. The first one found fills the fields,
                            // and the break stops the scan so later matches never overwrite it.
                            if (classify.equals(classify_1)) {
                                Log.i("test", "0000011101");
                                //获取 订单编号 订单日期 到期日期
                                    //订单编号
                                String ordernum = item.optString("num");//订单编号
                                dingdan.setText(ordernum+"");
                                Log.i("test", "000002101");

                                    //订单日期
                                String createAt2 = (item.getString("createAt"));//订购日期
                                // The server's createAt string goes through
                                // TimeUtils.formatServerTime to a long, and TimeUtils.format then
                                // renders it as yyyy.MM.dd.
                                long formatServerTime2 = TimeUtils.formatServerTime(createAt2);
                                String format2 = TimeUtils.format(formatServerTime2, "yyyy.MM.dd");
                                xiadan.setText(format2);
                                    //到期日
                                String productValidDate = item.getString("productValidDate");//到期日期
                                // getString throws if productValidDate is absent, so the expiry
                                // view stays unchanged while the order number and date set above
                                // remain.
                                long formatServerTime = TimeUtils.formatServerTime(productValidDate);
                                String format = TimeUtils.format(formatServerTime, "yyyy.MM.dd");
                                daoqi.setText(format);
                                // This reads createAt from the product, not the order. If the
                                // product lacks it, the throw skips the break and the catch ends
                                // the loop with the three fields already set.
                                Log.i("test", "createAt = "+product.getString("createAt"));
                                break;

                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("test", "100 = "+e);
                }

            }


        });
    }

    @OnClick(R.id.btn_back)
    private void back(View view) {
        onBackPressed();
    }

    //购买法律管家
    @OnClick(R.id.goumai_id)
    public void gotoGoumai(View view) {

        // Uses BaseActivity's startActivity(Class) helper, and no extras are passed.
        startActivity(BuyPackageActivity.class);
    }
    //客服电话
    @OnClick(R.id.call_service)
    public void callService(View view) {

        if (callDialog == null) {
            callDialog = new ServiceCallDialog(this);
        }
        callDialog.show();
    }
    //法律咨询
    @OnClick(R.id.flzx_id)
    public void zixun(View view) {
        Intent  intent = new Intent(this,StewardActivity.class);
        // Each of the four service buttons opens StewardActivity with a distinct num extra, 0 to
        // 3, in the same order as the four usage blocks on this screen.
        intent.putExtra("num", 0);
        startActivity(intent);
    }
    //法律起草
    @OnClick(R.id.flqc_id)
    public void qicao(View view) {
        Intent  intent = new Intent(this,StewardActivity.class);
        intent.putExtra("num", 1);
        startActivity(intent);
    }
    //法律审核
    @OnClick(R.id.flsh_id)
    public void shenhe(View view) {
        Intent  intent = new Intent(this,StewardActivity.class);
        intent.putExtra("num", 2);
        startActivity(intent);
    }
    //律师函
    @OnClick(R.id.flls_id)
    public void lvshihan(View view) {
        Intent  intent = new Intent(this,StewardActivity.class);
        intent.putExtra("num", 3);
        startActivity(intent);
    }

    //上传
    @OnClick(R.id.upload)
    public void upload(View view) {
        Intent intent = new Intent(this,GoumaidAcvitity.class);
        // ST0000 is passed as the service type for the upload screen, alongside the display name.
        intent.putExtra("service_type","ST0000");
        intent.putExtra("service_name","法律管家");
        startActivity(intent);

    }
    //法律资询
    private void getConsultUseInfo(){
        // Unlike the other three service queries, this one treats a remaining count above 9999 as
        // unlimited, and total and remaining then show the 无限时 label instead of numbers. The used
        // count adds usedAmounttotal and usingAmounttotal, and missing keys default to 0.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS +"/service/getServiceUseInfo?serviceType=" + "ST0001",new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {

                try {

                    JSONObject jo = new JSONObject(response.result);
                    int used = jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0);
                    int remain = jo.optInt("remainAmounttotal",0);
                    Log.i("test", "remain = "+remain);
                    // Example: remain 3, used 2 and using 1 give total 6, used 3 and remaining 3.
                    // With remain 10000, total and remaining show 无限时 while used still shows 3.
                    flzx_zong.setText(remain > 9999 ? "无限时" : (remain + used) + "");
                    Log.i("test", "flzx_yi = "+(used));
                    flzx_yi.setText(used + "");
                    // The remaining view follows whatever the total view now holds, so the two
                    // agree on the unlimited case.
                    if (flzx_zong.getText().equals("无限时")) {
                        flzx_sheng.setText("无限时");
                    } else {
                        flzx_sheng.setText(remain + "");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    //法律起草
    private void getDraftUseInfo(){
        // Total is remaining plus used plus in-use, used is used plus in-use, and remaining is
        // remainAmounttotal, each key defaulting to 0. For example, remain 2, used 1 and using 1
        // show 4, 2 and 2. Large remaining counts appear as plain numbers here.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS +"/service/getServiceUseInfo?serviceType=" + "ST0003",new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {

                try {

                    JSONObject jo = new JSONObject(response.result);
                    flqc_zong.setText((jo.optInt("remainAmounttotal",0) + jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 已用
                    flqc_yi.setText((jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 剩
                    flqc_sheng.setText(jo.optInt("remainAmounttotal",0) + "");


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }
    //法律审核
    private void getReviewUseInfo(){
        // Same arithmetic as the drafting query, applied to ST0004 and the review views.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS +"/service/getServiceUseInfo?serviceType=" + "ST0004",new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {

                try {

                    JSONObject jo = new JSONObject(response.result);
                    flsh_zong.setText((jo.optInt("remainAmounttotal",0) + jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 已用
                    flsh_yi.setText((jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 剩
                    flsh_sheng.setText(jo.optInt("remainAmounttotal",0) + "");


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failure is overridden with an empty body, so the review views keep their previous
            // text.
            @Override
            public void onFailure(String error, boolean msg) {

            }
        });

    }
    //律师函
    private void getLetterUseInfo(){
        // Same arithmetic as the drafting query, applied to ST0002 and the lawyer's-letter views.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS +"/service/getServiceUseInfo?serviceType=" + "ST0002",new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {

                try {

                    JSONObject jo = new JSONObject(response.result);
                    flls_zong.setText((jo.optInt("remainAmounttotal",0) + jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 已用
                    flls_yi.setText((jo.optInt("usedAmounttotal",0) + jo.optInt("usingAmounttotal",0)) + "");
                    //获取 剩
                    flls_sheng.setText(jo.optInt("remainAmounttotal",0) + "");


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error, boolean msg) {

            }
        });

    }
}
