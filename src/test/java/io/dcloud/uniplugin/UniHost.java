package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.welvivio.R;
import com.welvivio.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The uni-app host's part for BTModule (README: mvn test -Dtest=UniHost): a page that creates the
 * module with itself as the module's context and hands its activity results to the module; each JS
 * method called with fastjson arguments and a callback that prints what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost extends ScreenTest {

    /** The page the module runs in. */
    public static class HostActivity extends Activity {
        public final BTModule module = new BTModule();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            module.mUniSDKInstance = new UniSDKInstance(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A JS callback: prints and keeps what it is given, and the thread it came on. */
    public static class Printer implements UniJSCallback {
        public final List<String> given = new CopyOnWriteArrayList<>();
        public volatile Thread thread;
        private final String method;

        public Printer(String method) {
            this.method = method;
        }

        @Override
        public void invoke(Object data) {
            print("invoke", data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print("invokeAndKeepAlive", data);
        }

        private void print(String how, Object data) {
            String line = how + " " + JSON.toJSONString(data, SerializerFeature.MapSortField);
            System.out.println(method + " -> " + line);
            thread = Thread.currentThread();
            given.add(line);
        }
    }

    public static HostActivity host() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Runs the screen the host started for a result (tapping tapId on it, unless 0) and hands its
     * result to the host, as Android does when it finishes.
     */
    @SuppressWarnings("unchecked")
    public static Activity answer(Activity host, int tapId) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        if (tapId != 0) {
            click(screen, tapId);
        }
        System.out.println(type.getSimpleName() + " finished, result code " + shadowOf(screen).getResultCode());
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void run() throws Exception {
        HostActivity host = host();
        BTModule module = host.module;

        module.unionPay(JSON.parseObject("{\"tn\":\"201801010000000001\",\"mode\":\"01\"}"), new Printer("unionPay"));
        answer(host, 0);
        System.out.println("checkWalletInstalled -> " + module.checkWalletInstalled());
        System.out.println("bizCode -> " + module.bizCode());

        Printer certify = new Printer("aliPayCertification");
        module.aliPayCertification(JSON.parseObject("{\"url\":\"https://certify.example/flow\",\"certifyId\":\"c1\"}"), certify);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("aliPayCertification -> " + certify.given.size() + " answers");

        Printer freeze = new Printer("fundAuthOrderAppFreeze");
        module.fundAuthOrderAppFreeze("app_id=2018010100000001&biz_content={\"amount\":\"0.01\"}", freeze);
        waitFor(() -> !freeze.given.isEmpty());

        module.gotoNativePage();
        answer(host, R.id.back_iv);
    }
}
