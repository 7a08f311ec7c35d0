/*
 * Robolectric tests of the account flows: registering, logging in, silent login at start,
 * remembered credentials, resetting a forgotten password, editing the profile, logging out and
 * calling the hotline. Each test drives real activities through the helpers it inherits (launch,
 * click, type, follow, waitFor, texts) against the `backend` field. It then checks the toasts, the
 * screen reached, DataHolder's user and what SharedPrefUtils kept. SMS codes come from
 * AccountRoutes.codes, so a screen must ask for a code before the code can be read.
 */
package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivio.app.AppConfig;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.stubserver.AccountRoutes;
import com.welvivio.ui.LoginActivity;
import com.welvivio.ui.MainActivity;
import com.welvivio.ui.NewPasswordActivity;
import com.welvivio.ui.PersionalEditAcvitity;
import com.welvivio.ui.PersonalActivity;
import com.welvivio.ui.RegisterActivity;
import com.welvivio.ui.RegisterSuccesscvitity;
import com.welvivio.ui.StartAcvitity;
import com.welvivio.ui.WebActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTest {

    /** Taps the view and waits for the toast it ends in. */
    private static void expectToast(Activity a, int id, String toast) {
        // Clearing the recorded toasts first means a toast with the same text from an earlier step
        // cannot count for this tap.
        ShadowToast.reset();
        click(a, id);
        waitToast(toast);
    }

    private String freeMobile() {
        // "137" plus the member count + 1, zero-padded to eight digits; with four members this
        // gives "13700000005", an 11-digit mobile.
        return String.format("137%08d", backend.members.size() + 1);
    }

    /** Asks the screen for an SMS code and types the one the stand-in sent. */
    private static void typeCode(Activity a, String action, String mobile) {
        expectToast(a, R.id.code_bt, "验证码短信已发送");
        // The key is the action and the mobile joined by a colon, e.g. "reg:13700000005". The
        // action is "reg" on the register screen and "forget" on the reset screen. The code is
        // read only after the sent toast, once the screen has asked for it.
        type(a, R.id.code_et, AccountRoutes.codes.get(action + ":" + mobile));
    }

    /** Logs in on the screen: the wrong password is refused, the right one leads home. */
    private static void logIn(LoginActivity login, String mobile, String wrong, String right) {
        type(login, R.id.phone_et, mobile);
        type(login, R.id.password_et, wrong);
        // The wrong password must give the refusal toast first; only then is the right one tried.
        expectToast(login, R.id.login_bt, "用户名或密码错误");
        type(login, R.id.password_et, right);
        click(login, R.id.login_bt);
        // Reaching MainActivity is the proof that the right password was accepted.
        follow(login, MainActivity.class);
    }

    private static Activity home() {
        return launch(MainActivity.class, new Intent());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void registerGrantsCardAndLogsIn() {
        Activity main = home();
        click(main, R.id.member_tv);
        RegisterActivity register = follow(main, RegisterActivity.class);
        String mobile = freeMobile();
        type(register, R.id.phone_et, mobile);
        typeCode(register, "reg", mobile);
        type(register, R.id.password_et, "abc123");
        type(register, R.id.password2_et, "abc123");
        ((CheckBox) register.findViewById(R.id.read_cb)).setChecked(true);
        click(register, R.id.register_bt);
        RegisterSuccesscvitity success = follow(register, RegisterSuccesscvitity.class);
        // After registering, the app's in-memory user has the mobile as its id.
        assertEquals(mobile, DataHolder.getInstance().getUser().id);
        TextView time = success.findViewById(R.id.time_tv);
        // The card's texts are read only once time_tv has text. "有效期：20" and "服务有效期至：\n20" then
        // match any year starting with 20.
        waitFor(() -> time.length() > 0);
        String shown = texts(success.getWindow().getDecorView());
        assertTrue(shown, shown.contains("￥100") && shown.contains("法律咨询\n3次") && shown.contains("合同审核\n1份")
                && shown.contains("有效期：20") && shown.contains("服务有效期至：\n20"));
        // open_bt on the success screen leads back home.
        click(success, R.id.open_bt);
        follow(success, MainActivity.class);
    }

    @Test
    public void registerRefusesMistakes() {
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        type(register, R.id.phone_et, "12345678901");
        // "12345678901" has 11 digits yet is refused, so the check goes beyond length.
        expectToast(register, R.id.register_bt, "请输入11位手机号码");
        type(register, R.id.phone_et, (String) newMember().get("id"));
        // An existing member's number makes the code request fail.
        expectToast(register, R.id.code_bt, "获取验证码失败，请重新获取");
        String mobile = freeMobile();
        type(register, R.id.phone_et, mobile);
        typeCode(register, "reg", mobile);
        String code = ((EditText) register.findViewById(R.id.code_et)).getText().toString();
        type(register, R.id.password_et, "abc123");
        type(register, R.id.password2_et, "abc124");
        // Order of checks shown here: phone, then matching passwords, then the agreement box.
        expectToast(register, R.id.register_bt, "两次密码输入不一致");
        type(register, R.id.password2_et, "abc123");
        expectToast(register, R.id.register_bt, "请同意《律友用户注册协议》");
        // the server checks the code: a wrong one is refused there
        ((CheckBox) register.findViewById(R.id.read_cb)).setChecked(true);
        // Picks whichever of "000000" and "111111" differs from the real code, so the server
        // always sees a wrong code.
        type(register, R.id.code_et, code.equals("000000") ? "111111" : "000000");
        expectToast(register, R.id.register_bt, "立即注册失败，请重试");
        // A refused registration leaves no member for that mobile.
        assertFalse(backend.members.containsKey(mobile));

        click(register, R.id.rule_tv);
        WebActivity web = follow(register, WebActivity.class);
        WebView page = web.findViewById(R.id.web_wv);
        // The agreement link opens WebActivity on the bundled HTML asset.
        assertEquals("file:///android_asset/register_rule.html", shadowOf(page).getLastLoadedUrl());
        // links in the page open in the same view
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/x.html"));
        assertEquals("file:///android_asset/x.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logInFromTabRemembersAndLogsInSilentlyNextTime() {
        Map<String, Object> member = newMember();
        String mobile = (String) member.get("id");
        Activity main = home();
        // With no one logged in, the steward tab leads to LoginActivity.
        click(main, R.id.steward_ib);
        follow(main, LoginActivity.class);
        click(main, R.id.personal_ib);
        // A member from newMember is logged in here with "123456" as the right password.
        logIn(follow(main, LoginActivity.class), mobile, "654321", "123456");
        assertEquals(mobile, DataHolder.getInstance().getUser().id);

        // Only the in-memory user is dropped; what the login saved stays.
        DataHolder.getInstance().setUser(null);
        LoginActivity again = launch(LoginActivity.class, new Intent());
        // The new login screen is prefilled with the remembered mobile.
        assertEquals(mobile, ((EditText) again.findViewById(R.id.phone_et)).getText().toString());
        launch(StartAcvitity.class, new Intent());
        // StartAcvitity logs in from the saved credentials without any typing; the test waits
        // because the login is asynchronous.
        waitFor(() -> DataHolder.getInstance().isLogin());
        assertEquals(mobile, DataHolder.getInstance().getUser().id);
        // the session cookie alone goes back, without the attributes of its Set-Cookie
        String cookie = HttpUtils.configCookies(null).getHeaders().get(0).getValue();
        // The pattern allows one name=value pair ending in a semicolon, e.g. "sid=abc;". Path,
        // Expires and other attributes would fail it.
        assertTrue(cookie, cookie.matches("[^;=]+=[^;]+;"));

        // without "remember" the password is not kept
        LoginActivity once = launch(LoginActivity.class, new Intent());
        ((CheckBox) once.findViewById(R.id.remember_cb)).setChecked(false);
        // No typing is done here, so the login succeeds only with the mobile and password the
        // screen filled in from the earlier remembered login.
        click(once, R.id.login_bt);
        follow(once, MainActivity.class);
        // With remember unchecked, the saved password becomes the empty string.
        assertEquals("", SharedPrefUtils.getString("password", null));
    }

    @Test
    public void forgotPasswordSetsNewOneAndLogsIn() {
        String mobile = (String) newMember().get("id");
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.phone_et, mobile);
        click(login, R.id.forget_tv);
        NewPasswordActivity reset = follow(login, NewPasswordActivity.class);
        // The reset screen is never typed a number. The "forget" code for this mobile exists only
        // if the screen took the number from the login screen.
        typeCode(reset, "forget", mobile);
        type(reset, R.id.password_et, "new456a");
        type(reset, R.id.password2_et, "new456a");
        click(reset, R.id.submit_bt);
        // A successful reset logs the user in and closes the reset screen.
        waitFor(() -> DataHolder.getInstance().isLogin() && reset.isFinishing());

        DataHolder.getInstance().setUser(null);
        // After the reset, the old "123456" is the wrong password and "new456a" the right one.
        logIn(launch(LoginActivity.class, new Intent()), mobile, "123456", "new456a");
    }

    @Test
    public void personalCentreEditsProfileAndLogsOut() {
        Map<String, Object> member = newMember();
        signIn(member);
        // remember is turned off, so a password change must not be saved (checked at 641).
        SharedPrefUtils.saveBoolean("user_remember", false);
        Activity main = home();
        click(main, R.id.personal_ib);
        PersonalActivity personal = follow(main, PersonalActivity.class);
        // The greeting is the name followed by a title taken from the member's sex.
        assertEquals("李华先生，您好", ((TextView) personal.findViewById(R.id.name_tv)).getText().toString());
        click(personal, R.id.menu_edit_cl);
        PersionalEditAcvitity edit = follow(personal, PersionalEditAcvitity.class);
        type(edit, R.id.name_et, "王芳");
        click(edit, R.id.sex_rl);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.items_ll);
        items.getChildAt(1).findViewById(R.id.name_tv).performClick();
        type(edit, R.id.old_et, "000000");
        type(edit, R.id.new_et, "abc789");
        type(edit, R.id.new2_et, "abc789");
        // A wrong old password fails the whole update.
        expectToast(edit, R.id.submit_btn, "信息更新失败，请重试");
        type(edit, R.id.old_et, "123456");
        expectToast(edit, R.id.submit_btn, "信息更新成功");
        // The member map is the one the backend holds, so it shows the password the server stored.
        assertEquals("abc789", member.get("password"));
        assertEquals("", SharedPrefUtils.getString("password", null));

        personal = launch(PersonalActivity.class, new Intent());
        assertEquals("王芳小姐，您好", ((TextView) personal.findViewById(R.id.name_tv)).getText().toString());
        click(personal, R.id.exit_tv);
        // right_tv confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        follow(personal, MainActivity.class);
        assertFalse(DataHolder.getInstance().isLogin());
        // The logout request is sent asynchronously, so the test waits until the backend has
        // recorded it.
        waitFor(() -> backend.calls.contains("GET /user/logout"));

        // a member known without extended info is greeted by name alone
        User bare = new User();
        bare.name = "王芳";
        DataHolder.getInstance().setUser(bare);
        personal = launch(PersonalActivity.class, new Intent());
        // A User with only a name, and no sex, gets no title.
        assertEquals("王芳，您好", ((TextView) personal.findViewById(R.id.name_tv)).getText().toString());
    }

    @Test
    public void hotlineCallsServiceNumber() {
        Activity main = home();
        click(main, R.id.call_service_iv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The call is placed only after the dialog is confirmed with right_tv.
        dialog.findViewById(R.id.right_tv).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + AppConfig.SERVICE_CALL, call.getDataString());
    }
}
