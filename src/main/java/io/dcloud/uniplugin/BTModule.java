/*
 * Exposes payment and verification calls to uni-app JavaScript: Alipay identity certification,
 * UnionPay payment and wallet check, an Alipay biz code lookup, an Alipay order call run off the
 * UI thread, and a launcher for NativePageActivity. UnionPay works in two steps: unionPay saves
 * its callback in the static myCallback, starts the payment and replies at once, then
 * onActivityResult reads the returned intent and invokes that same callback with the outcome.
 * onActivityResult relies on unionPay having run first, since only unionPay sets myCallback.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.alipay.mobile.android.verify.sdk.interfaces.IService;
import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class BTModule extends UniModule{
    String TAG = "BTModule";

    private boolean waitForResult = false;

    /**
     * Passed to startActivityForResult when gotoNativePage opens NativePageActivity.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Static so the callback stored by unionPay is still reachable in onActivityResult; each
     * unionPay call replaces it.
     */
    private static UniJSCallback myCallback;

    @UniJSMethod(uiThread = true)
    public void aliPayCertification(JSONObject options, UniJSCallback callback){
        Context mContext = mUniSDKInstance.getContext();
        IService mService = ServiceFactory.build();
        JSONObject params = new JSONObject();
        params.put("url",options.get("url"));
        params.put("certifyId",options.get("certifyId"));

        // A bizCode from the caller is used only when the key is present and non-null; otherwise
        // the SDK supplies one for this context.
        if(options.containsKey("bizCode") && options.get("bizCode") != null){
            params.put("bizCode",options.get("bizCode"));
        }
        else{
            params.put("bizCode", mService.getBizCode(mContext));
        }

        ServiceFactory.build().startService((Activity)mUniSDKInstance.getContext(), params, new ICallback() {
            @Override
            public void onResponse(Map<String, String> response) {
                // The JS callback fires only for resultStatus "9001", and it receives the caller's
                // original options rather than the SDK response; any other status produces no
                // reply.
                if("9001".equals((String) response.get("resultStatus"))){
                    waitForResult = true;
                    if(callback != null){
                        callback.invoke(options);
                    }
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void unionPay(JSONObject data, UniJSCallback callback){
        Context context = mUniSDKInstance.getContext();
        myCallback = callback;
        JSONObject result = new JSONObject();
        try{
            UPPayAssistEx.startPay(context,null,null,(String)data.get("tn"),(String)data.get("mode"));
            // This success only means startPay did not throw; the payment outcome arrives later
            // through onActivityResult.
            result.put("code","success");
            result.put("message", "成功");
        }
        catch (Exception e){
            result.put("code","failure");
            result.put("message",e.getMessage());
        }
        finally {
            // Runs in both branches, and keep-alive lets onActivityResult invoke the same callback
            // a second time.
            myCallback.invokeAndKeepAlive(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean checkWalletInstalled(){
        return UPPayAssistEx.checkWalletInstalled(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public String bizCode(){
        Context mContext = mUniSDKInstance.getContext();
        IService mService = ServiceFactory.build();
        return mService.getBizCode(mContext);
    }

    @UniJSMethod(uiThread = true)
    public void fundAuthOrderAppFreeze(String orderInfo, UniJSCallback callback){
        final Context context = mUniSDKInstance.getContext();
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                // payV2 blocks until the Alipay flow returns, so it runs on its own thread and the
                // callback is invoked from that thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                callback.invoke(result);
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // With no intent, JS receives no reply for this result.
        if (data == null) {
            return;
        }
        JSONObject result = new JSONObject();
        // Only "success", "fail" or "cancel", in any letter case, fill the result; any other value
        // sends an empty object.
        String str = data.getExtras().getString("pay_result");
        if(str.equalsIgnoreCase("success")) {//支付成功后，会向data中put一个json串
            if (data.hasExtra("result_data")) {//result_data 为返回的json串
                String msg = data.getExtras().getString("result_data");
                try {
                    // If result_data is not JSON, the catch leaves result empty, so JS gets {}
                    // even though pay_result was success.
                    JSONObject tn = JSONObject.parseObject(msg);
                    String sign = tn.getString("sign");
                    tn.getString("data");
                    result.put("code", "success");
                    result.put("sign", sign);
                    result.put("message", "成功");
                } catch (JSONException e) {
                    //结果tn为非json字串
                }
            }
        } else if(str.equalsIgnoreCase("fail")){
            result.put("code", "failure");
            result.put("message", "支付失败");
        } else if(str.equalsIgnoreCase("cancel")){
            result.put("code", "failure");
            result.put("message", "用户取消了支付");
        }
        // Plain invoke, since this is the final reply for the payment started in unionPay.
        myCallback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        // Only starts the page when the instance exists and its context is an Activity; otherwise
        // nothing happens.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
