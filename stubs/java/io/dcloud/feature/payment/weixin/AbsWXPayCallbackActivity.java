// Stand-in for the DCloud WeChat-pay result screen base (payment service): a plain Activity.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
