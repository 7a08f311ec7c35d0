/*
 * One shared instance talks to a remote account service in stages that must run in order. initUser
 * posts account creation and then, whatever the outcome, requests the user key, caching the
 * returned user_id in SharedPrefUtils. getToken signs that cached id, fetches an access token and
 * passes it in Message.obj to a callback, which uploadFile and call use to send their own POST.
 * Each later step runs only when the one before succeeds, so a failed step stops the chain with
 * only a log line.
 */
package com.welvivio.util;

import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.util.LogUtils;
import com.welvivio.app.AppConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Registers a phone with a remote account service, stores the returned user id, and uses that id
 * to fetch an access token before each file upload or callback call. All requests are asynchronous
 * through HttpUtils, and failures are only logged.
 */
public class CunnarUtils {

    /**
     * Created eagerly at class load; the field is public and non-final, and getInstance returns
     * whatever it holds at the time.
     */
    public static CunnarUtils instance = new CunnarUtils();
    private String appkey = "YOUR_APP_KEY";
    /**
     * The secret is never sent; it is only appended to the strings hashed in getSign and getToken,
     * while appkey is both sent as a parameter and signed.
     */
    private String secret = "YOUR_APP_SECRET";
    private String baseUrl = AppConfig.URL_CUNNAR;

    public static CunnarUtils getInstance() {
        return instance;
    }

    /**
     * 首次收集用户信息
     */
    public void initUser(final String phone) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("app_key", appkey);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("sign_type", "MD5");
        // Sent as POST body fields, whereas reloadUserTag sends the same four values as a GET
        // query string.
        params.addBodyParameter("sign", getSign(phone));
        HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.POST, baseUrl + "/opencloud/api/account/create.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        LogUtils.e(arg1);
                        // Both outcomes go on to reloadUserTag, so the user id is fetched even
                        // when account creation fails.
                        reloadUserTag(phone);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        LogUtils.e(arg0.result);
                        reloadUserTag(phone);
                    }
                });
    }

    /**
     * 上传文件信息
     */
    public void uploadFile(final String filePath, final String fileName) {
        // The upload id is the upper-case MD5 of the current epoch milliseconds, so two uploads
        // started in the same millisecond get the same id.
        final String id = MD5(String.valueOf(new Date().getTime()));
        final File file = new File(filePath);
        // The length is read now, before the token arrives; File.length() gives 0 for a missing
        // file.
        final Long length = file.length();
        getToken(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                FileInputStream fis = null;
                String hash = "";
                try {
                    fis = new FileInputStream(file);
                    // The whole file is mapped read-only and digested in one update. If opening,
                    // mapping or hashing fails, hash stays empty and the request is still sent
                    // with it.
                    MappedByteBuffer buffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(buffer);
                    BigInteger bi = new BigInteger(1, md5.digest());
                    // 32 lower-case hex characters, leading zeros kept, e.g. a digest starting
                    // with byte 0x0a starts "0a". MD5() below gives upper case.
                    hash = String.format("%032x", bi);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != fis) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                RequestParams params = new RequestParams();
                params.addBodyParameter("id", id);
                params.addBodyParameter("name", fileName);
                params.addBodyParameter("length", length.toString());
                params.addBodyParameter("hash", hash);
                // msg.obj carries the token string set by getToken.
                params.addBodyParameter("access_token", msg.obj.toString());
                // Success responses are ignored and only failures are logged.
                HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                        baseUrl + "/opencloud/api/account/file/create.json", params, new RequestCallBack<String>() {

                            @Override
                            public void onFailure(HttpException arg0, String arg1) {
                                LogUtils.e(arg1);
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> arg0) {
                            }
                        });
                // getToken ignores this return value.
                return false;
            }
        });

    }

    private void reloadUserTag(final String phone) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("app_key", appkey);
        params.addQueryStringParameter("phone", phone);
        params.addQueryStringParameter("sign_type", "MD5");
        params.addQueryStringParameter("sign", getSign(phone));
        HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.GET, baseUrl + "/opencloud/api/account/get_key.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        LogUtils.e(arg1);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        LogUtils.e(arg0.result);
                        // The id is cached under "cunnar_userid", where getToken reads it. Until
                        // this completes, token requests sign and send an empty user id.
                        String userId = JsonUtils.getJsonValue(arg0.result, "user_id").toString();
                        SharedPrefUtils.saveString("cunnar_userid", userId);
                    }
                });
    }

    /**
     * 网络回拨
     */
    public void call(final String caller, final String called, final Handler.Callback callback) {
        // The caller's callback runs only after both the token request and the call request
        // succeed; any failure is only logged and the callback never runs.
        getToken(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                RequestParams params = new RequestParams();
                params.addBodyParameter("caller", caller);
                params.addBodyParameter("called", called);
                params.addBodyParameter("access_token", msg.obj.toString());
                HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                        baseUrl + "/opencloud/api/account/voice/call.json", params, new RequestCallBack<String>() {

                            @Override
                            public void onFailure(HttpException arg0, String arg1) {
                                LogUtils.e(arg1);
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> arg0) {
                                LogUtils.e(arg0.result);
                                // The message carries no what or obj, so callers learn only that
                                // the request succeeded, not what the response said.
                                Message message = new Message();
                                callback.handleMessage(message);
                            }
                        });
                return false;
            }
        });
    }

    /**
     * 获取token
     */
    private void getToken(final Handler.Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("app_key", appkey);
        params.addQueryStringParameter("sign_type", "MD5");
        String userId = SharedPrefUtils.getString("cunnar_userid", "");
        // The params are joined and the secret is appended with no separator: app_key K, user_id U
        // and secret S give MD5 of "app_key=K&user_id=US".
        String sign = "app_key=" + appkey + "&user_id=" + userId + secret;
        params.addQueryStringParameter("sign", MD5(sign));
        // The preference is read a second time here, and it matches the signed value unless it
        // changed in between.
        params.addQueryStringParameter("user_id", SharedPrefUtils.getString("cunnar_userid", ""));
        HttpUtils.getHttpUtils().send(HttpRequest.HttpMethod.GET, baseUrl + "/opencloud/api/account/access_token.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        LogUtils.e(arg1);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Message message = new Message();
                        message.obj = JsonUtils.getJsonValue(arg0.result, "access_token").toString();
                        // Only reached on success; on failure the caller's callback is never
                        // invoked.
                        callback.handleMessage(message);
                    }
                });
    }

    private String getSign(String phone) {
        // Uses the same scheme as getToken, with the phone in place of the user id:
        // "app_key=K&phone=P" followed directly by the secret, hashed by MD5 below.
        String sign = "app_key=" + appkey + "&phone=" + phone + secret;
        return MD5(sign);
    }


    /**
     * 求字符串的MD5校验码
     */
    public final String MD5(String sourceString) {
        char md5String[] = null;
        char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            byte[] btInput = sourceString.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int k = 0;
            md5String = new char[md.length * 2];
            for (int i = 0; i < md.length; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so the shifted value is masked to 4 bits: byte
                // 0xAB (-85) gives hex[0xA] then hex[0xB], "AB".
                md5String[k++] = hex[byte0 >>> 4 & 0xf];
                md5String[k++] = hex[byte0 & 0xf];
            }
            return new String(md5String);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
