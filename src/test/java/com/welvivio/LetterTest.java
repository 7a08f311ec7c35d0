/*
 * Exercises the lawyer-letter screens under Robolectric against the backend server's letter
 * routes. Most tests sign in a member granted some ST0002, send letters through the send screen,
 * move them along with LetterRoutes.advance, and then check what the list, edit, progress and
 * steward screens show and what their buttons open. The send, advance, op, sheet and opened
 * helpers carry that path, and list rows come through ConsultTest's row and rows helpers. Server
 * state is read back from LetterRoutes.letters, where the newest letter sits at index 0.
 */
package com.welvivio;

import static com.welvivio.ConsultTest.confirm;
import static com.welvivio.ConsultTest.pick;
import static com.welvivio.ConsultTest.pull;
import static com.welvivio.ConsultTest.row;
import static com.welvivio.ConsultTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvivio.app.AppConfig;
import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.LetterRoutes;
import com.welvivio.ui.*;
import com.welvivio.widget.ServiceCallDialog;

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

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LetterTest extends ScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void gallery() {
        // ConsultTest.pick attaches files through this Gallery provider, so it must be registered
        // under the authority media before any test picks one.
        Robolectric.setupContentProvider(ConsultTest.Gallery.class, "media");
    }

    /** Sends a personal letter through the send screen; its id on the server. */
    private String send(Map<String, Object> member, String name, String facts) {
        LawyerLetterSendAcvitity send = launch(LawyerLetterSendAcvitity.class, null);
        type(send, R.id.name_et, name);
        type(send, R.id.facts_et, facts);
        confirm(send, R.id.submit_tv);
        // Waiting until the screen finishes lets the submission complete before the server's list
        // is read.
        waitFor(send::isFinishing);
        // A new letter lands at index 0, so this is the one just sent; after a second send the
        // earlier one is found at index 1.
        return (String) LetterRoutes.letters(member).get(0).get("_id");
    }

    private static void advance(BackendServer b, Map<String, Object> member, String id, String document) {
        // A null document advances the letter with no file bytes; otherwise the document name's
        // own bytes become the file content.
        LetterRoutes.advance(b, member, id, document, document == null ? null : document.getBytes());
    }

    private static String op(Activity list, int position, int op) {
        // Reads the label of one action button, op1 or op2, on a list row.
        return ((TextView) row(list, position).findViewById(op)).getText().toString();
    }

    /** Taps a row of the bottom sheet that is showing. */
    private static void sheet(int item) {
        // Only the most recent dialog is searched, so the sheet must have just been opened by a
        // tap.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.items_ll);
        items.getChildAt(item).findViewById(R.id.name_tv).performClick();
    }

    /** The document the screen opened next: the download of the file of that name. */
    private static void opened(Activity screen, Map<String, Object> letter) {
        // Takes the next started intent, so each call uses up one launch and calls must follow the
        // taps in order.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first entry of the letter's document list gives the fileId that the download address
        // must carry.
        Map<?, ?> document = (Map<?, ?>) ((List<?>) letter.get("document")).get(0);
        assertEquals(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + document.get("fileId"), view.getDataString());
    }

    @Test
    public void sendsACompanyLetterFromHome() throws Exception {
        Map<String, Object> member = newMember();
        // One ST0002 is granted; the submission below spends it, which is why the remaining count
        // must drop to 0.
        grant(member, "ST0002", 1);
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.send_letter_tv);
        LawyerLetterSendAcvitity send = follow(main, LawyerLetterSendAcvitity.class);
        ((RadioGroup) send.findViewById(R.id.type_rg)).getChildAt(1).performClick();
        // With the second type chosen, the form takes a company name and representative, and the
        // server stores type CT0001.
        type(send, R.id.corporate_et, "华信贸易有限公司");
        type(send, R.id.represents_et, "王强");
        type(send, R.id.facts_et, "对方拖欠货款二十万元，请于十日内付清。");
        // The picked image must reach the server as the letter's first file, under the same name.
        pick(send, folder, "送货单.png");
        confirm(send, R.id.submit_tv);
        waitFor(send::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BackendServer.remaining(member, "ST0002"));
        Map<String, Object> letter = LetterRoutes.letters(member).get(0);
        assertEquals("CT0001", letter.get("type"));
        assertEquals("王强", letter.get("represents"));
        assertEquals("送货单.png", ((Map<?, ?>) ((List<?>) letter.get("files")).get(0)).get("fileName"));

        LawyerLetterAcvitity list = launch(LawyerLetterAcvitity.class, null);
        waitFor(() -> rows(list) == 1);
        // The row text is the company name, a submission time beginning with 20, the expected
        // completion time and the two actions 提交 and 更新, each ending in a newline.
        assertTrue(texts(row(list, 0)).matches("华信贸易有限公司\n提交时间：20.*\n预计完成时间：两个工作日内\n提交\n更新\n"));
    }

    @Test
    public void listsLettersNewestFirstToEditAndFollow() {
        Map<String, Object> member = newMember();
        grant(member, "ST0002", 2);
        signIn(member);
        // Two letters for the same person; only the second is advanced, so it should carry the new
        // mark and sort first.
        String first = send(member, "李华", "房东不退押金");
        String second = send(member, "李华", "同事借钱不还");
        advance(backend, member, second, null);
        StewardActivity steward = launch(StewardActivity.class, null);
        // The steward's letter dot appears once a letter has moved on; the list is opened only
        // after that.
        waitFor(() -> steward.findViewById(R.id.has_new_red_3).getVisibility() == View.VISIBLE);
        click(steward, R.id.lawyer_letter_rl);
        LawyerLetterAcvitity list = follow(steward, LawyerLetterAcvitity.class);
        waitFor(() -> rows(list) == 2);
        // Both grants are spent by the two sends: used 2, left 0.
        waitFor(() -> texts(list.findViewById(R.id.time_off_v)).startsWith("已用\n2 份\n剩余\n0 份\n"));
        // Row 0 is the advanced, newer letter offering 起草 with its red mark; row 1 is the first
        // letter, still at 提交 without one.
        assertEquals("起草", op(list, 0, R.id.op1_tv_lvshi));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.red_button_image_lvshi).getVisibility());
        assertEquals("提交", op(list, 1, R.id.op1_tv_lvshi));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.red_button_image_lvshi).getVisibility());

        // op2 on a submitted letter opens the edit screen, which loads the stored facts and hides
        // the type choice.
        row(list, 1).findViewById(R.id.op2_tv_lvshi).performClick();
        LawyerLetterSendEditAcvitity edit = follow(list, LawyerLetterSendEditAcvitity.class);
        EditText facts = edit.findViewById(R.id.facts_et);
        waitFor(() -> facts.length() > 0);
        assertEquals("房东不退押金", facts.getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.type_rg).getVisibility());
        facts.setText("房东不退押金三千元");
        confirm(edit, R.id.submit_tv);
        waitFor(edit::isFinishing);
        // Saving rewrites the first letter in place: index 1 keeps its id and gets the new facts,
        // so editing adds no letter.
        assertEquals("房东不退押金三千元", LetterRoutes.letters(member).get(1).get("facts"));
        assertEquals(first, LetterRoutes.letters(member).get(1).get("_id"));

        // op1 on the advanced letter opens its progress: the first two steps carry times starting
        // with 20, the third is still 未完成.
        row(list, 0).findViewById(R.id.op1_tv_lvshi).performClick();
        LawyerLetterProgressActivity progress = follow(list, LawyerLetterProgressActivity.class);
        waitFor(() -> texts(progress.findViewById(R.id.step2_tv)).startsWith("20"));
        assertTrue(texts(progress.findViewById(R.id.step1_tv)).startsWith("20"));
        assertEquals("未完成\n", texts(progress.findViewById(R.id.step3_tv)));
    }

    @Test
    public void theStewardsLetterDotAndBadgeClearOnceTheLetterIsRead() {
        Map<String, Object> member = newMember();
        grant(member, "ST0002", 2);
        signIn(member);
        String id = send(member, "李华", "房东不退押金");
        // Three advances with a document bring the letter to the stage whose op2 reads 查看.
        for (int i = 0; i < 3; i++) {
            advance(backend, member, id, "律师函.pdf");
        }
        // The controller is kept so the same steward screen can be paused and resumed later.
        ActivityController<StewardActivity> controller = Robolectric.buildActivity(StewardActivity.class).setup();
        StewardActivity steward = controller.get();
        View dot = steward.findViewById(R.id.has_new_red_3);
        View badge = steward.findViewById(R.id.has_new_mark_iv);
        waitFor(() -> dot.getVisibility() == View.VISIBLE && badge.getVisibility() == View.VISIBLE);
        click(steward, R.id.lawyer_letter_rl);
        LawyerLetterAcvitity list = follow(steward, LawyerLetterAcvitity.class);
        waitFor(() -> rows(list) == 1 && "查看".equals(op(list, 0, R.id.op2_tv_lvshi)));
        // Viewing the letter clears its red mark in the list.
        row(list, 0).findViewById(R.id.op2_tv_lvshi).performClick();
        waitFor(() -> rows(list) == 1 && row(list, 0).findViewById(R.id.red_button_image_lvshi).getVisibility() == View.GONE);
        // The test relies on the pause and resume cycle to make the steward read its markers
        // again; both should then be hidden.
        controller.pause().resume();
        waitFor(() -> dot.getVisibility() == View.GONE && badge.getVisibility() != View.VISIBLE);

        // A second letter advanced once brings the dot and badge back after the next cycle.
        advance(backend, member, send(member, "李华", "同事借钱不还"), null);
        controller.pause().resume();
        waitFor(() -> dot.getVisibility() == View.VISIBLE && badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void confirmsTheDraftAndOpensTheMailedLetter() {
        Map<String, Object> member = newMember();
        grant(member, "ST0002", 1);
        signIn(member);
        String id = send(member, "李华", "装修公司延期交房");
        // The first advance carries no file and the second attaches a draft, after which op1 reads
        // 确认; the returned map is the server's letter, whose status is checked later.
        advance(backend, member, id, null);
        Map<String, Object> letter = LetterRoutes.advance(backend, member, id, "律师函草稿.pdf", new byte[] {1});
        LawyerLetterAcvitity list = launch(LawyerLetterAcvitity.class, null);
        waitFor(() -> rows(list) == 1);
        assertEquals("确认", op(list, 0, R.id.op1_tv_lvshi));
        // The same button is tapped again before each sheet item, so each pick starts from a
        // freshly shown sheet.
        View sheetButton = row(list, 0).findViewById(R.id.op2_tv_lvshi);
        sheetButton.performClick();
        // Item 1 opens the service-call dialog, item 2 opens the draft's download and item 0
        // confirms the draft.
        sheet(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ServiceCallDialog);
        sheetButton.performClick();
        sheet(2);
        opened(list, letter);
        sheetButton.performClick();
        sheet(0);
        waitFor(() -> "请求成功".equals(ShadowToast.getTextOfLatestToast()) && rows(list) == 1);
        // Confirming sets status LS0004 on the server, and the list then offers 投递.
        assertEquals("LS0004", letter.get("status"));
        waitFor(() -> "投递".equals(op(list, 0, R.id.op1_tv_lvshi)));

        // The mailing receipt is added on the server and the list is pulled to refresh; op1 then
        // reads 邮寄凭证 with the red mark shown.
        LetterRoutes.advance(backend, member, id, "邮寄凭证.pdf", new byte[] {2});
        pull(list, true);
        waitFor(() -> rows(list) == 1 && "邮寄凭证".equals(op(list, 0, R.id.op1_tv_lvshi)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.red_button_image_lvshi).getVisibility());
        // Both action buttons open the letter's first document, and after that the red mark
        // clears.
        row(list, 0).findViewById(R.id.op1_tv_lvshi).performClick();
        opened(list, letter);
        row(list, 0).findViewById(R.id.op2_tv_lvshi).performClick();
        opened(list, letter);
        waitFor(() -> rows(list) == 1 && row(list, 0).findViewById(R.id.red_button_image_lvshi).getVisibility() == View.GONE);
    }

    @Test
    public void theFormNeedsWhoAndWhatAndALetterLeft() throws Exception {
        Map<String, Object> member = newMember();
        signIn(member);
        LawyerLetterSendAcvitity send = launch(LawyerLetterSendAcvitity.class, null);
        // Checks run in order: name, then facts, then company name for the second type only; each
        // tap stops at the first empty field.
        click(send, R.id.submit_tv);
        assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
        type(send, R.id.name_et, "李华");
        click(send, R.id.submit_tv);
        assertEquals("请描述事实与诉求", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) send.findViewById(R.id.type_rg)).getChildAt(1).performClick();
        type(send, R.id.facts_et, "商标被抢注");
        click(send, R.id.submit_tv);
        assertEquals("请输入企业名称", ShadowToast.getTextOfLatestToast());
        type(send, R.id.corporate_et, "华信贸易有限公司");
        // With every field filled but nothing granted, the server refuses: the toast reports none
        // left, the screen stays open and no letter is stored.
        confirm(send, R.id.submit_tv);
        waitFor(() -> "该项服务已没有剩余量，请确认".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
        assertTrue(LetterRoutes.letters(member).isEmpty());
    }

    @Test
    public void theListLeadsToPurchaseWhenNoneIsLeft() {
        Map<String, Object> member = newMember();
        signIn(member);
        LawyerLetterAcvitity list = launch(LawyerLetterAcvitity.class, null);
        // With no ST0002 left the send button reads 购买 and leads to the sub-package purchase for
        // that service.
        waitFor(() -> "购买".equals(texts(list.findViewById(R.id.send_tv)).trim()));
        click(list, R.id.send_tv);
        assertEquals("ST0002", follow(list, BuySubpackageActivity.class).getIntent().getStringExtra("service_type"));

        grant(member, "ST0002", 1);
        LawyerLetterAcvitity again = launch(LawyerLetterAcvitity.class, null);
        click(again, R.id.send_tv);
        follow(again, LawyerLetterSendAcvitity.class);
        // The list is not relaunched after this spend, so the refusal dialog shows the count is
        // checked again when the button is tapped.
        BackendServer.spend(member, "ST0002");
        click(again, R.id.send_tv);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发律师函服务已没有剩余数量"));
    }
}
