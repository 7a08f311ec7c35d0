package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.welvivio.app.AppConfig;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.OrderRoutes;
import com.welvivio.stubserver.StandInServers;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Screens under Robolectric against the stand-in servers on 127.0.0.1. */
public abstract class ScreenTest {

    protected BackendServer backend;

    @Before
    public void startServers() throws Exception {
        backend = StandInServers.start();
        // Each test starts as the app does: no member, no loaded data, no session cookie, and no
        // screens of an earlier test listening for events.
        ReflectionHelpers.setStaticField(DataHolder.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(HttpUtils.class, "cookieContiner")).clear();
    }

    /** The test's requests answer within it: a late answer would land in the next test's screens. */
    @After
    public void settleRequests() {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(HttpUtils.getHttpUtils(), "executor");
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A new member of the backend stand-in, with a mobile of its own; password 123456. */
    protected Map<String, Object> newMember() {
        return backend.addMember(String.format("139%08d", backend.members.size() + 1), "123456", "李华", "1");
    }

    /** An order of the product, paid: the back office's call credits its services. */
    protected Map<String, Object> paid(Map<String, Object> member, String productId) {
        Map<String, Object> order = OrderRoutes.addOrder(backend, member, productId, 1);
        OrderRoutes.markPaid(backend, (String) order.get("_id"));
        return order;
    }

    /** Gives the member n uses of a service for a year: the stand-in's credit, as a paid order gives. */
    protected static void grant(Map<String, Object> member, String type, int n) {
        BackendServer.credit(member, type, n, System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    }

    /** Logs the member in as the app's silent login does (POST /user/quickLogin through HttpUtils). */
    protected void signIn(Map<String, Object> member) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("name", (String) member.get("id"));
        params.addBodyParameter("password", (String) member.get("password"));
        HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/user/quickLogin", params, new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                DataHolder.getInstance().setUser(JsonUtils.toObject(response.result, User.class));
            }
        });
        waitFor(() -> DataHolder.getInstance().isLogin());
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (delayed runnables run). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen that {@code from} starts next, checks its class and launches it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(next[0].toString(), type.getName(), String.valueOf(next[0].getComponent() == null ? null : next[0].getComponent().getClassName()));
        return launch(type, next[0]);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitText(Activity activity, int id, String expected) {
        waitFor(() -> text(activity, id).equals(expected));
    }

    public static void waitToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Hands the finished screen's result back to the screen that started it. */
    public static void answer(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under a view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
