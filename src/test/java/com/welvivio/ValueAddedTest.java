/*
 * Covers the value-added screens: recorded callback calls placed from the dial pad or the address
 * book, the list of recorded calls with playback and sharing, uploads to the call cloud, and the
 * company search. Tests sign a new member in, open VoiceAcvitity or the hub, follow the screens it
 * starts and wait for the call cloud in StandInServers.cunnar to answer. Calls are checked by the
 * cloud's history and the app's toast, after registered has seen the member's cloud user id saved
 * in preferences. The private row, recording, share and tap helpers read and tap views the way the
 * member sees them.
 */
package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.app.AppConfig;
import com.welvivio.stubserver.CunnarServer;
import com.welvivio.stubserver.StandInServers;
import com.welvivio.ui.ActivateCardAcvitity;
import com.welvivio.ui.CompanySearchAcvitity;
import com.welvivio.ui.ContactActivity;
import com.welvivio.ui.DialerAcvitity;
import com.welvivio.ui.LoginActivity;
import com.welvivio.ui.MainActivity;
import com.welvivio.ui.ProvinceSelectActivity;
import com.welvivio.ui.VoiceAcvitity;
import com.welvivio.ui.VoiceFileAcvitity;
import com.welvivio.ui.ZengzhiActivity;
import com.welvivio.util.AudioUtils;
import com.welvivio.util.CunnarUtils;
import com.welvivio.util.SharedPrefUtils;
import com.welvivio.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

/** Value-added services: recorded callback calls (dial pad, contacts, recordings) and company search. */
@RunWith(RobolectricTestRunner.class)
public class ValueAddedTest extends ScreenTest {

    @Test
    public void hubOpensVoiceAndTheMembersOnlyServices() {
        // The hub is reached from home; before sign-in the company search and coupon entries lead
        // to login, afterwards to their own screens, while the voice entry needs no sign-in.
        ZengzhiActivity hub = follow(clicked(launch(MainActivity.class, null), R.id.htding_tv), ZengzhiActivity.class);
        follow(clicked(hub, R.id.search_company), LoginActivity.class);
        follow(clicked(hub, R.id.get_coupon), LoginActivity.class);
        signIn(newMember());
        follow(clicked(hub, R.id.search_company), CompanySearchAcvitity.class);
        follow(clicked(hub, R.id.get_coupon), ActivateCardAcvitity.class);
        VoiceAcvitity voice = follow(clicked(hub, R.id.find_voice), VoiceAcvitity.class);
        assertTrue(texts(voice.getWindow().getDecorView()).contains(AppConfig.SERVICE_CALL));
    }

    @Test
    public void dialPadPlacesARecordedCallbackAndLogsIt() {
        Map<String, Object> member = signedIn();
        DialerAcvitity dialer = follow(clicked(launch(VoiceAcvitity.class, null), R.id.call_dail), DialerAcvitity.class);
        // Dialling only after the member is registered with the call cloud, since the call is
        // placed for that cloud user.
        registered(member);
        dial(dialer, "13912345678");
        CunnarServer.Call call = calledBack(member);
        assertEquals("13912345678", call.called);
        assertEquals(member.get("id"), call.caller);
        // The dial pad also logs the call; row here is this class's helper, giving the row's texts
        // trimmed.
        assertTrue(row(dialer.findViewById(R.id.log_lv), 0).contains("13912345678"));
    }

    @Test
    public void tappingAContactCallsIt() {
        // Makes DeviceContacts answer the contacts authority, so the contact screen lists its four
        // rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Map<String, Object> member = signedIn();
        ContactActivity contacts = follow(clicked(launch(VoiceAcvitity.class, null), R.id.send_mms), ContactActivity.class);
        AdapterView<?> list = contacts.findViewById(R.id.contact_lv);
        registered(member);
        // "#" first, then by pinyin initial, in the phone's order within one letter; no number, no row
        String[] rows = {"#", "Anna  +44 20 7946 0000", "L", "刘洋  13700000002", "李华  13700000001"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], row(list, i));
        }
        // Position 4 is the second contact under "L"; clicking it calls that contact's number.
        list.performItemClick(null, 4, 0);
        assertEquals("13700000001", calledBack(member).called);
    }

    @Test
    public void recordingsListPlayAndShareByMail() throws Exception {
        Map<String, Object> member = signedIn();
        StandInServers.cunnar.recordCall((String) member.get("id"), "13700000005");
        // The device's player plays what the cloud sends: a WAV file of 8000 bytes a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The player's data source field holds the recording's URL; the provider fetches it to
            // learn its length.
            try (InputStream in = new URL((String) ReflectionHelpers.getField(source, "dataSource")).openStream()) {
                // WAV files start with a 44-byte header and carry 8000 bytes a second, so (length
                // − 44) / 8 is the duration in milliseconds: 24044 bytes give 3000 ms.
                return new ShadowMediaPlayer.MediaInfo((in.readAllBytes().length - 44) / 8, 0);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
        VoiceFileAcvitity files = recordings();
        View item = recording(files, 0);
        assertEquals("13700000005\n通话时长：3秒", ((TextView) item.findViewById(R.id.name_tv)).getText() + "\n"
                + ((TextView) item.findViewById(R.id.len_tv)).getText());

        item.findViewById(R.id.play_bt).performClick();
        waitFor(() -> AudioUtils.getInstance().getMediaPlayer() != null
                && AudioUtils.getInstance().getMediaPlayer().isPlaying());
        // Letting a second pass makes the player dialog refresh its times, so the total reads
        // 00:03.
        pass(1000);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("00:03", ((TextView) player.findViewById(R.id.time2)).getText().toString());
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek_sb);
        // Progress 50 on a 3000 ms clip seeks to 1500 ms, shown as 00:01.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        pass(0);
        assertEquals(1500, AudioUtils.getInstance().getMediaPlayer().getCurrentPosition());
        assertEquals("00:01", ((TextView) player.findViewById(R.id.time1)).getText().toString());
        Button stop = (Button) player.findViewById(R.id.stop_bt);
        // The stop button toggles: the first tap pauses and relabels it 播放 ("play"), the second
        // resumes.
        stop.performClick();
        assertEquals("播放", stop.getText().toString());
        assertFalse(AudioUtils.getInstance().getMediaPlayer().isPlaying());
        stop.performClick();
        assertTrue(AudioUtils.getInstance().getMediaPlayer().isPlaying());
        // Closing the dialog releases the player, so AudioUtils then has none.
        player.findViewById(R.id.close_bt).performClick();
        pass(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AudioUtils.getInstance().getMediaPlayer());

        // Sharing by mail puts a link under the cloud root's /s/ path in the mail's text and then
        // says "shared".
        share(item, "邮件");
        Intent mail = shadowOf(files).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("录音文件详情: " + StandInServers.cunnar.root + "/s/"));
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pullingDownReloadsTheRecordings() {
        Map<String, Object> member = signedIn();
        for (int i = 0; i < 10; i++) {
            StandInServers.cunnar.recordCall((String) member.get("id"), "1370000001" + i);
        }
        VoiceFileAcvitity files = recordings();
        PullToRefreshListView pull = files.findViewById(R.id.file_lv);
        ListView list = pull.getRefreshableView();
        // An eleventh recording is added after the first load; the refresh must show a page of 10
        // with the newest one first.
        StandInServers.cunnar.recordCall((String) member.get("id"), "13700000020");
        // Calls the list's refresh listener directly through reflection, the same call a pull-down
        // gesture makes.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(pull, "mOnRefreshListener2")
                .onPullDownToRefresh(pull);
        // Scrolling while the list reloads checks that the screen survives a reload under a moving
        // list.
        list.scrollListBy(list.getHeight()); // the member scrolls on while the list reloads
        // The adapter count includes header and footer views, so this is a page of exactly 10
        // recordings.
        waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 10 + list.getFooterViewsCount());
        assertEquals("13700000020", ((TextView) recording(files, 0).findViewById(R.id.name_tv)).getText().toString());
    }

    @Test
    public void uploadSendsTheFilesWholeMd5() throws Exception {
        Map<String, Object> member = signedIn();
        CunnarUtils.getInstance().initUser((String) member.get("id"));
        registered(member);
        // a recording whose digest starts with a zero nibble
        byte[] data;
        byte[] digest;
        int i = 0;
        // Tries 录音0, 录音1 and so on until the digest's first byte has a zero high nibble, so its
        // hex starts with '0'; about one try in 16 succeeds. A hex form that dropped leading zeros
        // would then be 31 characters and not equal the 32 expected.
        do {
            data = ("录音" + i++).getBytes(StandardCharsets.UTF_8);
            digest = MessageDigest.getInstance("MD5").digest(data);
        } while ((digest[0] & 0xf0) != 0);
        File file = File.createTempFile("call", ".mp3");
        Files.write(file.toPath(), data);
        String name = member.get("id") + ".mp3";
        CunnarUtils.getInstance().uploadFile(file.getPath(), name);
        Map<String, String>[] sent = new Map[1];
        // Waits until the cloud has stored a file under the member's name, then keeps it for the
        // hash check.
        waitFor(() -> (sent[0] = StandInServers.cunnar.files.values().stream()
                .filter(f -> name.equals(f.get("name"))).findFirst().orElse(null)) != null);
        assertEquals(HexFormat.of().formatHex(digest), sent[0].get("hash"));
    }

    @Test
    public void recordingTimesShowTheirYearAndMinutes() {
        Map<String, Object> member = signedIn();
        CunnarServer.Call call = StandInServers.cunnar.recordCall((String) member.get("id"), "13700000030");
        // Moves the call to the same day of the year one year back, keeping its duration, so the
        // shown time must carry the full year.
        Calendar lastYear = Calendar.getInstance();
        int today = lastYear.get(Calendar.DAY_OF_YEAR);
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.DAY_OF_YEAR, today);
        call.end_time = lastYear.getTimeInMillis() + call.end_time - call.start_time;
        call.start_time = lastYear.getTimeInMillis();
        View item = recording(recordings(), 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(call.start_time)),
                ((TextView) item.findViewById(R.id.time_tv)).getText().toString());
        // format2Time shows milliseconds as minutes and seconds: 15000 ms is 00:15.
        assertEquals("00:15", TimeUtils.format2Time(15000, false));
    }

    @Test
    public void companySearchByKeywordAndProvince() {
        signIn(newMember());
        CompanySearchAcvitity search = launch(CompanySearchAcvitity.class, null);
        ProvinceSelectActivity select = follow(clicked(search, R.id.province_tv), ProvinceSelectActivity.class);
        AdapterView<?> provinces = select.findViewById(R.id.province_lv);
        waitFor(() -> provinces.getAdapter() != null);
        // The province list has letter headers: "A" comes first and "G" directly before 广东, whose
        // pinyin starts with G.
        assertEquals("A", row(provinces, 0));
        int guangdong = indexOf(provinces, "广东");
        assertEquals("G", row(provinces, guangdong - 1));
        provinces.performItemClick(null, guangdong, 0);
        // Robolectric does not deliver results by itself, so the picker's result is handed to the
        // search screen with the intent it was started with.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent,
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("广东", search.<TextView>findViewById(R.id.province_tv).getText().toString());

        search.<TextView>findViewById(R.id.keyword_et).setText("星河");
        AdapterView<?> companies = clicked(search, R.id.search_tv).findViewById(R.id.company_lv);
        // The keyword matches one company, shown with its legal representative, founding date and
        // status.
        waitFor(() -> companies.getAdapter().getCount() > 0);
        assertEquals(1, companies.getAdapter().getCount());
        assertEquals("广州星河电子有限公司\n法定代表人：李强  成立日期：2011-07-08  存续", row(companies, 0));
    }

    // ---------- rules and error paths the jobs rest on ----------

    @Test
    public void dialPadChecksTheNumberBeforeCalling() {
        // Covers the dial pad's checks: an empty number only shows "please enter a mobile number",
        // and a number that is not a mobile asks before calling.
        Map<String, Object> member = signedIn();
        DialerAcvitity dialer = follow(clicked(launch(VoiceAcvitity.class, null), R.id.call_dail), DialerAcvitity.class);
        registered(member);
        dial(dialer, "");
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        dial(dialer, "8008");
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(confirm).contains("号码8008好像不是手机号码哦，立即拨号？"));
        // Cancelling closes the confirmation and places no call; dialling again and choosing 拨打
        // ("dial") calls 8008 anyway.
        tap(confirm, "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        clicked(dialer, R.id.dial_bt);
        tap(confirm, "拨打");
        assertEquals("8008", calledBack(member).called);
    }

    @Test
    public void sharingSaysWhenWeChatOrQQIsMissing() {
        // The test device has neither chat app, so each way of sharing must say so in its own
        // toast.
        Map<String, Object> member = signedIn();
        StandInServers.cunnar.recordCall((String) member.get("id"), "13700000006");
        VoiceFileAcvitity files = recordings();
        View item = recording(files, 0);
        String noWeChat = "目前您的微信版本过低或未安装微信，需要安装微信才能使用";
        String[][] cases = {{"微信好友", noWeChat}, {"微信朋友圈", noWeChat}, {"QQ分享", "分享失败了，请重试"}};
        for (String[] c : cases) {
            // Resetting toasts first makes each wait see this case's toast, not an earlier one
            // with the same text.
            ShadowToast.reset();
            share(item, c[0]);
            waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void companySearchNeedsAKeywordAndSaysWhenNothingMatches() {
        // No sign-in is needed: an empty keyword is refused with a toast, and a keyword with no
        // match fills the empty view with "no related company found".
        CompanySearchAcvitity search = launch(CompanySearchAcvitity.class, null);
        clicked(search, R.id.search_tv);
        assertEquals("请输入企业名称", ShadowToast.getTextOfLatestToast());
        search.<TextView>findViewById(R.id.keyword_et).setText("不存在的名字");
        clicked(search, R.id.search_tv);
        waitFor(() -> texts(search.findViewById(R.id.loading_empty_v)).contains("没有找到相关企业"));
    }

    // ---------- helpers ----------

    /** The phone's address book, as the contacts provider answers for Phone rows. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Ignores the URI, projection, selection and order and always returns the same four rows;
         * the row with an empty number gets no row in the contact list.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"刘洋", "13700000002"});
            cursor.addRow(new Object[] {"王磊", ""});
            cursor.addRow(new Object[] {"Anna", "+44 20 7946 0000"});
            cursor.addRow(new Object[] {"李华", "13700000001"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Map<String, Object> signedIn() {
        Map<String, Object> member = newMember();
        signIn(member);
        return member;
    }

    /** Waits until the screen just opened has registered the member with the Cunnar cloud. */
    private static void registered(Map<String, Object> member) {
        // Registered means the cloud has a user for the member and the app has saved the same id
        // under "cunnar_userid".
        waitFor(() -> {
            String id = StandInServers.cunnar.users.get(member.get("id"));
            return id != null && id.equals(SharedPrefUtils.getString("cunnar_userid", ""));
        });
    }

    /** Waits for the cloud to ring the member back, as the app then says; the call it placed. */
    private CunnarServer.Call calledBack(Map<String, Object> member) {
        // Waits for the "call placed, expect an incoming call" toast, then returns the first entry
        // of the cloud's history for the member's cloud user.
        waitFor(() -> "呼叫成功，请留意来电".equals(ShadowToast.getTextOfLatestToast()));
        return StandInServers.cunnar.history.get(StandInServers.cunnar.users.get(member.get("id"))).get(0);
    }

    /** Types the number on the dial pad's keys and taps the dial button. */
    private static void dial(DialerAcvitity dialer, String number) {
        GridView keys = dialer.findViewById(R.id.key_gv);
        for (char c : number.toCharArray()) {
            // The key grid's positions follow "123456789*0#", so a character's index there is its
            // key: '0' is position 10.
            keys.performItemClick(null, "123456789*0#".indexOf(c), 0);
        }
        clicked(dialer, R.id.dial_bt);
    }

    /** Opens the member's recordings and waits for the first page. */
    private VoiceFileAcvitity recordings() {
        VoiceFileAcvitity files = follow(clicked(launch(VoiceAcvitity.class, null), R.id.file_bt), VoiceFileAcvitity.class);
        ListView list = files.<PullToRefreshListView>findViewById(R.id.file_lv).getRefreshableView();
        // The adapter also counts header and footer views, so the first page is in once the count
        // exceeds them.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return files;
    }

    /** The row of the i-th recording. */
    private static View recording(VoiceFileAcvitity files, int i) {
        ListView list = files.<PullToRefreshListView>findViewById(R.id.file_lv).getRefreshableView();
        // Skips the header views and builds a fresh row view, with no view to reuse, for the i-th
        // recording.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** Taps a recording's row and then the given way of sharing it. */
    private static void share(View item, String way) {
        // Tapping a row opens the share dialog; the wait ends once it is showing the asked way.
        item.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(way));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), way);
    }

    private static <T extends Activity> T clicked(T activity, int id) {
        click(activity, id);
        return activity;
    }

    /** The texts of a list's row, as the list shows it. */
    private static String row(AdapterView<?> list, int position) {
        // Trimming drops the newline texts() puts after the last text.
        return texts(list.getAdapter().getView(position, null, (ViewGroup) list)).trim();
    }

    private static int indexOf(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (row(list, i).equals(text)) {
                return i;
            }
        }
        // A missing row fails the test at once rather than giving an index.
        throw new AssertionError("no row " + text);
    }

    /** Clicks the shown view whose text is exactly text. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        view.performClick();
        // pass(0) runs what the click posted on the main looper before the test goes on.
        pass(0);
    }

    /**
     * Searches depth first, returning the first exact match in child order; unlike texts(), it
     * does not skip hidden views.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
