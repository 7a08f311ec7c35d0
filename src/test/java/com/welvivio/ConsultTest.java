/*
 * Robolectric tests of legal consultations: asking with pictures, listing, details, editing,
 * answers seen after a pull to refresh, paging by pulling up, being sent to purchase when none are
 * left, and failures. Pictures are picked through the Gallery provider. pick() writes a PNG into
 * the temporary folder, maps a fresh content URI to that file's path, and returns the URI as the
 * ACTION_PICK result, which the screen resolves through Gallery. ConsultRoutes and BackendServer
 * both set server state (grant, recordCall, answer, spend) and read what the server stored.
 */
package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.app.AppConfig;
import com.welvivio.app.DataHolder;
import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.ConsultRoutes;
import com.welvivio.stubserver.FileRoutes;
import com.welvivio.ui.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ConsultTest extends ScreenTest {

    /** The device's gallery: a picked picture's file path in the DATA column of its content URI. */
    public static class Gallery extends ContentProvider {
        /**
         * Maps each URI handed out by pick to its PNG's path; the map's size numbers the next URI.
         */
        static final Map<Uri, String> paths = new HashMap<Uri, String>();

        public boolean onCreate() { return true; }
        /**
         * The projection, selection and order are ignored. Every query gives one row with the DATA
         * column, holding null for a URI that pick never stored.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {paths.get(uri)});
            return cursor;
        }
        /**
         * Only query is used by the picks; the other operations do nothing.
         */
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void gallery() {
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Taps the screen's add-picture row and answers its ACTION_PICK as the gallery does, with a new PNG. */
    static File pick(Activity screen, TemporaryFolder folder, String name) throws Exception {
        click(screen, R.id.upload_v);
        // The pick must be started for a result, since receiveResult answers exactly that request.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(pick, shadowOf(screen).getNextStartedActivity()); // answered below, so off the queue too
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = folder.newFile(name);
        // A blank 40×30 RGB PNG, whose bytes the upload test later compares with what the server
        // got.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        // Appends a number to the pick intent's data URI; with two earlier picks, the new URI ends
        // in "/3".
        Uri uri = Uri.withAppendedPath(pick.getData(), String.valueOf(Gallery.paths.size() + 1));
        Gallery.paths.put(uri, file.getPath());
        // Delivers the result to the screen's onActivityResult as the gallery app would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return file;
    }

    static void confirm(Activity screen, int button) {
        click(screen, button);
        // right_tv is the confirming button of the dialog the tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
    }

    /** Asks a file consultation with one picture through the upload screen; its id on the server. */
    private String ask(Map<String, Object> member, String question) throws Exception {
        LawConsultUploadAcvitity upload = launch(LawConsultUploadAcvitity.class, null);
        ((EditText) upload.findViewById(R.id.demand_et)).setText(question);
        pick(upload, folder, question + ".png");
        confirm(upload, R.id.upload_tv);
        // Submitting closes the upload screen, so its finishing marks the server call as done.
        waitFor(upload::isFinishing);
        // The member's first consult is taken, so callers ask before recording any other consult
        // for the member.
        return (String) ConsultRoutes.consults(member).get(0).get("_id");
    }

    static ListView list(Activity screen) {
        // PullToRefreshListView wraps the ListView that holds the adapter.
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_lv)).getRefreshableView();
    }

    /** The list's row at a position, as its adapter makes it. */
    static View row(Activity screen, int position) {
        ListView lv = list(screen);
        // Builds a fresh row with no view to recycle, so any position can be read whether or not
        // it is on screen. Position 0 is the first row after the header views.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + position, null, lv);
    }

    static int rows(Activity screen) {
        // For example, 12 adapter items with one header and one footer give 10 data rows.
        return list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount() - list(screen).getFooterViewsCount();
    }

    /** Drags the list down from its top (refresh) or up from its bottom (more), as a finger does. */
    static void pull(Activity screen, boolean down) {
        View v = screen.findViewById(R.id.pull_refresh_lv);
        float x = v.getWidth() / 2f;
        // A pull down starts 5 px below the top; a pull up starts 5 px above the bottom.
        float y = down ? 5 : v.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves of 20 px, 10 ms apart, reach 400 px from the start.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? 20 : -20) * i, 0));
        }
        // The finger lifts at the same 400 px, so the gesture ends where the last move left it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + (down ? 400 : -400), 0));
    }

    private static void showsPicture(PictureActivity picture) {
        // The picture counts as shown only after the progress bar is gone and the image view has a
        // drawable.
        waitFor(() -> picture.findViewById(R.id.loading_pb).getVisibility() == View.GONE);
        assertNotNull(((ImageView) picture.findViewById(R.id.image_iv)).getDrawable());
    }

    @Test
    public void asksWithPicturesFromHome() throws Exception {
        Map<String, Object> member = newMember();
        paid(member, "PD0001");
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.want_attacking_tv);
        LawConsultSendAcvitity send = follow(main, LawConsultSendAcvitity.class);
        click(send, R.id.upload_btn);
        LawConsultUploadAcvitity upload = follow(send, LawConsultUploadAcvitity.class);
        ((EditText) upload.findViewById(R.id.demand_et)).setText("试用期被辞退有赔偿吗");
        File first = pick(upload, folder, "合同第1页.png");
        pick(upload, folder, "合同第2页.png");
        ViewGroup files = upload.findViewById(R.id.files_ll);
        // texts puts each text on its own line: name, preview and delete for every picked file.
        assertEquals("合同第1页.png\n预览\n删除\n合同第2页.png\n预览\n删除\n", texts(files));
        files.getChildAt(0).findViewById(R.id.preview_ib).performClick();
        PictureActivity picture = follow(upload, PictureActivity.class);
        showsPicture(picture);
        long t = SystemClock.uptimeMillis();
        View image = picture.findViewById(R.id.image_iv);
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // One tap at (20,20) with no second tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // The 500 ms pass lets the tap count as single rather than the start of a double tap, and
        // the picture screen then finishes.
        pass(500);
        assertTrue(picture.isFinishing());
        files.getChildAt(1).findViewById(R.id.del_ib).performClick();
        // Deleting the second row leaves only the first file.
        assertEquals("合同第1页.png\n预览\n删除\n", texts(files));

        confirm(upload, R.id.upload_tv);
        waitFor(upload::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The flag tells other screens that the consult list has changed.
        assertTrue(DataHolder.getInstance().isLawConsultChanged);
        Map<String, Object> consult = ConsultRoutes.consults(member).get(0);
        assertEquals("试用期被辞退有赔偿吗", consult.get("question"));
        Map<?, ?> file = (Map<?, ?>) ((List<?>) consult.get("files")).get(0);
        assertEquals("合同第1页.png", file.get("fileName"));
        // The uploaded bytes stored under the file's id match the PNG that was picked.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(first.toPath()), FileRoutes.bytes.get(file.get("fileId"))));
        assertEquals(29, BackendServer.remaining(member, "ST0001"));
    }

    @Test
    public void callsTheHotline() {
        LawConsultSendAcvitity send = launch(LawConsultSendAcvitity.class, null);
        click(send, R.id.call_ib);
        Intent call = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + AppConfig.SERVICE_CALL, call.getDataString());
    }

    @Test
    public void listsConsultationsAndOpensTheirDetails() throws Exception {
        Map<String, Object> member = newMember();
        // Two consults granted; the one ask spends one, so the count reads used 1, left 1.
        grant(member, "ST0001", 2);
        signIn(member);
        ask(member, "劳动合同到期不续签有补偿吗");
        ConsultRoutes.recordCall(backend, member, "房屋押金不退怎么办", System.currentTimeMillis(), 12);
        StewardActivity steward = launch(StewardActivity.class, null);
        click(steward, R.id.law_consult_rl);
        LawConsultAcvitity list = follow(steward, LawConsultAcvitity.class);
        waitFor(() -> rows(list) == 2 && texts(list.findViewById(R.id.time_off_v)).startsWith("已用\n1 次\n剩余\n1 次\n"));
        // The call, recorded after the ask, is row 0, so the newest row comes first. Only the
        // unanswered file consult shows "修改".
        assertTrue(texts(row(list, 0)).matches("房屋押金不退怎么办\n电话咨询  20.*\n未回复\n"));
        assertTrue(texts(row(list, 1)).matches("劳动合同到期不续签有补偿吗\n文件咨询  20.*\n未回复\n修改\n"));

        row(list, 1).performClick();
        LawConsultDetailFileAcvitity file = follow(list, LawConsultDetailFileAcvitity.class);
        // The detail screen loads its files asynchronously; the test waits for the one picture
        // row.
        waitFor(() -> ((ViewGroup) file.findViewById(R.id.file_ll)).getChildCount() == 1);
        String detail = texts(file.getWindow().getDecorView());
        assertTrue(detail, detail.contains("劳动合同到期不续签有补偿吗\n") && detail.contains("劳动合同到期不续签有补偿吗.png\n预览"));
        click(file, R.id.preview_ib);
        showsPicture(follow(file, PictureActivity.class));

        row(list, 0).performClick();
        LawConsultDetailCallAcvitity call = follow(list, LawConsultDetailCallAcvitity.class);
        detail = texts(call.getWindow().getDecorView());
        assertTrue(detail, detail.contains("房屋押金不退怎么办\n咨询时间：20") && detail.contains("回复时间：未回复\n时长：12分钟"));
    }

    @Test
    public void editsAnUnansweredConsultationAndTheListReloads() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0001", 1);
        signIn(member);
        ask(member, "公司拖欠工资");
        // Built through a controller so that the test can pause and later resume the list itself.
        ActivityController<LawConsultAcvitity> screen = Robolectric.buildActivity(LawConsultAcvitity.class).setup();
        LawConsultAcvitity list = screen.get();
        waitFor(() -> rows(list) == 1);
        row(list, 0).findViewById(R.id.edit_tv).performClick();
        screen.pause();
        LawConsultEditUploadAcvitity edit = follow(list, LawConsultEditUploadAcvitity.class);
        ViewGroup files = edit.findViewById(R.id.files_ll);
        // The consult's existing picture is loaded asynchronously before it can be deleted.
        waitFor(() -> files.getChildCount() == 1);
        EditText question = edit.findViewById(R.id.demand_et);
        assertEquals("公司拖欠工资", question.getText().toString());
        question.setText("公司拖欠三个月工资");
        pick(edit, folder, "工资条.png");
        assertEquals("公司拖欠工资.png\n预览\n删除\n工资条.png\n预览\n删除\n", texts(files));
        // The original picture is dropped, so the server keeps only the new one.
        files.getChildAt(0).findViewById(R.id.del_ib).performClick();
        assertEquals("工资条.png\n预览\n删除\n", texts(files));
        confirm(edit, R.id.upload_tv);
        waitFor(edit::isFinishing);

        Map<String, Object> consult = ConsultRoutes.consults(member).get(0);
        assertEquals("公司拖欠三个月工资", consult.get("question"));
        assertEquals("工资条.png", ((Map<?, ?>) ((List<?>) consult.get("files")).get(0)).get("fileName"));
        assertEquals(1, ((List<?>) consult.get("files")).size());
        screen.resume();
        // The list shows the edited question after onResume.
        waitFor(() -> texts(row(list, 0)).startsWith("公司拖欠三个月工资\n"));
    }

    @Test
    public void showsTheBackOfficeAnswersAfterAPull() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0001", 1);
        signIn(member);
        String asked = ask(member, "借条没写利息能要利息吗");
        String called = (String) ConsultRoutes.recordCall(backend, member, "离婚财产怎么分", System.currentTimeMillis(), 8).get("_id");
        LawConsultAcvitity list = launch(LawConsultAcvitity.class, null);
        waitFor(() -> rows(list) == 2);
        ConsultRoutes.answer(member, asked, "可按同期贷款利率主张逾期利息。");
        // Both consults are answered on the server after the list has loaded, so only a refresh
        // can show the answers.
        ConsultRoutes.answer(member, called, "已电话答复");
        // Pulls down from the top to refresh.
        pull(list, true);
        waitFor(() -> rows(list) == 2 && texts(row(list, 1)).contains("已回复"));
        assertTrue(texts(row(list, 0)).contains("已回复"));
        // An answered file consult can no longer be edited.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.edit_tv).getVisibility());

        row(list, 1).performClick();
        LawConsultDetailFileAcvitity file = follow(list, LawConsultDetailFileAcvitity.class);
        // The detail screen loads the answer text asynchronously.
        waitFor(() -> texts(file.getWindow().getDecorView()).contains("可按同期贷款利率主张逾期利息。"));
        assertTrue(texts(file.findViewById(R.id.a_time_tv)).startsWith("回复时间：20"));
        row(list, 0).performClick();
        LawConsultDetailCallAcvitity call = follow(list, LawConsultDetailCallAcvitity.class);
        assertTrue(texts(call.findViewById(R.id.a_tv)).startsWith("回复时间：20"));
    }

    @Test
    public void consultLeadsToPurchaseWhenNoneIsLeft() {
        Map<String, Object> member = newMember();
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.want_attacking_tv);
        // With nothing granted, the home consult button leads to purchase for ST0001.
        assertEquals("ST0001", follow(main, GoumaidAcvitity.class).getIntent().getStringExtra("service_type"));
        LawConsultAcvitity list = launch(LawConsultAcvitity.class, null);
        click(list, R.id.consult_tv);
        assertEquals("ST0001", follow(list, BuySubpackageActivity.class).getIntent().getStringExtra("service_type"));
        grant(member, "ST0001", 1);
        // The list was not relaunched, so the count this tap checks is not fixed when the list
        // opens. After one grant, the same tap opens the send screen.
        click(list, R.id.consult_tv);
        follow(list, LawConsultSendAcvitity.class);
    }

    @Test
    public void refusesToAskWithoutPictureOrWithNoneLeft() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0001", 1);
        signIn(member);
        LawConsultUploadAcvitity upload = launch(LawConsultUploadAcvitity.class, null);
        click(upload, R.id.upload_tv);
        // With no picture, the submit is refused before any dialog or server call.
        assertEquals("至少添加一份文件", ShadowToast.getTextOfLatestToast());
        pick(upload, folder, "欠条.png");
        // The only granted consult is spent on the server after the screen opened, so the submit
        // is refused there.
        BackendServer.spend(member, "ST0001");
        confirm(upload, R.id.upload_tv);
        waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // A refused submit keeps the screen open and stores no consult.
        assertFalse(upload.isFinishing());
        assertTrue(ConsultRoutes.consults(member).isEmpty());
    }

    @Test
    public void pagesTheListByPullingUp() {
        Map<String, Object> member = newMember();
        signIn(member);
        // One more call than fits a page; if a page held 10, 11 calls would be recorded.
        for (int i = 1; i <= AppConfig.EACH_PAGE_NUM + 1; i++) {
            ConsultRoutes.recordCall(backend, member, "问题" + i, System.currentTimeMillis(), i);
        }
        LawConsultAcvitity list = launch(LawConsultAcvitity.class, null);
        waitFor(() -> rows(list) == AppConfig.EACH_PAGE_NUM);
        // Scrolls to the last row so that the pull up starts at the list's end.
        list(list).setSelection(AppConfig.EACH_PAGE_NUM);
        // The 100 ms pass lets the list lay out at the new scroll position before the drag.
        pass(100);
        pull(list, false);
        waitFor(() -> rows(list) == AppConfig.EACH_PAGE_NUM + 1);
        // The oldest call, "问题1", arrives with the second page as its only row.
        assertTrue(texts(row(list, AppConfig.EACH_PAGE_NUM)).startsWith("问题1\n"));
    }

    @Test
    public void aDetailThatFailsToLoadOffersToClose() {
        signIn(newMember());
        LawConsultDetailFileAcvitity file = launch(LawConsultDetailFileAcvitity.class,
                new Intent().putExtra("law_consult_id", "none"));
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("获取详情失败，请重试"));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        // Confirming the failure dialog closes the detail screen.
        assertTrue(file.isFinishing());
    }
}
