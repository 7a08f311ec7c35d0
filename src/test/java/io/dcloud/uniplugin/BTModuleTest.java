/*
 * Drives BTModule through HostActivity the way the uni-app page would. Each test calls one JS
 * method with a Printer as its callback. It then lets the work finish: a started screen, the main
 * looper or a worker thread. Finally it checks the exact lines the callback was given. Screens
 * started for a result are read off the host's shadow in order. UniHost.answer feeds each screen's
 * result back into the module's onActivityResult.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.unionpay.uppay.PayActivity;
import com.welvivio.R;
import com.welvivio.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import io.dcloud.uniplugin.UniHost.HostActivity;
import io.dcloud.uniplugin.UniHost.Printer;

/** BTModule's JS methods as the uni-app host calls them (UniHost). */
@RunWith(RobolectricTestRunner.class)
public class BTModuleTest extends ScreenTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a freshly set-up
     * host and module.
     */
    private final HostActivity host = UniHost.host();

    @Test
    public void unionPayAnswersStartedThenThePayScreensOutcome() throws Exception {
        Printer cancelled = new Printer("unionPay");
        host.module.unionPay(JSON.parseObject("{\"tn\":\"tn1\",\"mode\":\"01\"}"), cancelled);
        assertEquals(PayActivity.class.getName(), shadowOf(host).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Tap id 0 runs the pay screen without tapping anything. The expected list has two
        // entries: a kept-alive start answer when the screen opens, then a final invoke with the
        // cancel outcome.
        UniHost.answer(host, 0);
        assertEquals(Arrays.asList("invokeAndKeepAlive {\"code\":\"success\",\"message\":\"成功\"}",
                "invoke {\"code\":\"failure\",\"message\":\"用户取消了支付\"}"), cancelled.given);

        Printer paid = new Printer("unionPay");
        host.module.unionPay(JSON.parseObject("{\"tn\":\"tn2\",\"mode\":\"01\"}"), paid);
        // This is set before answer builds and runs the second pay screen. Index 1 below skips the
        // kept-alive start answer.
        PayActivity.setNextResult("success");
        UniHost.answer(host, 0);
        assertEquals("invoke {\"code\":\"success\",\"message\":\"成功\",\"sign\":\"stand-in-sign\"}", paid.given.get(1));
    }

    @Test
    public void noWalletAndTheVerifySdksBizCode() {
        assertFalse(host.module.checkWalletInstalled());
        // "FACE" is what the service from ServiceFactory.build() returns from getBizCode.
        assertEquals("FACE", host.module.bizCode());
    }

    @Test
    public void onlyCertificationWaitingForAlipayAnswersWithTheOriginalOptions() {
        JSONObject options = JSON.parseObject("{\"url\":\"https://certify.example/flow\",\"certifyId\":\"c1\"}");
        Printer gaveUp = new Printer("aliPayCertification");
        host.module.aliPayCertification(options, gaveUp);
        // The verify response is posted to the main looper, so idle() is needed before checking.
        // With the default status 6001, the module gives the callback nothing at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), gaveUp.given);

        Printer waiting = new Printer("aliPayCertification");
        // ServiceFactory uses this status for the next startService only. With 9001, the callback
        // gets the original options back; Printer serializes them with sorted keys, so certifyId
        // comes before url.
        ServiceFactory.setNextResultStatus("9001");
        host.module.aliPayCertification(options, waiting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("invoke {\"certifyId\":\"c1\",\"url\":\"https://certify.example/flow\"}"), waiting.given);
    }

    @Test
    public void fundFreezeAnswersUnpaidFromItsOwnThread() {
        Printer freeze = new Printer("fundAuthOrderAppFreeze");
        host.module.fundAuthOrderAppFreeze("app_id=1&biz_content={}", freeze);
        // The answer arrives from another thread, so the test polls with waitFor instead of idling
        // the main looper.
        waitFor(() -> !freeze.given.isEmpty());
        assertTrue(freeze.given.get(0), freeze.given.get(0).contains("\"resultStatus\":\"6001\""));
        // Printer records the thread of its latest call, and that thread must not be the main
        // thread.
        assertNotSame(Looper.getMainLooper().getThread(), freeze.thread);
    }

    @Test
    public void nativePageOpensAndReturnsToTheCaller() throws Exception {
        host.module.gotoNativePage();
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(NativePageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The page must be started for a result with the module's own request code.
        assertEquals(BTModule.REQUEST_CODE, started.requestCode);
        // Tapping the back button on the native page must finish it.
        assertTrue(UniHost.answer(host, R.id.back_iv).isFinishing());
    }
}
