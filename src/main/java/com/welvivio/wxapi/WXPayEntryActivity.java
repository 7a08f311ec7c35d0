/*
 * Lets the WeChat pay SDK deliver its results to the shared callback handling.
 */
package com.welvivio.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
