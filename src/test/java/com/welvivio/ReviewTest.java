/*
 * Drives the contract review screens (service ST0004) and the law training screens (ST0005) under
 * Robolectric against the test backend. Each test makes a fresh member, credits it uses of a
 * service with grant, signs it in, then launches or follows screens and waits on the main looper
 * for the backend's answers. Static helpers shared with ConsultTest pick a file into the form,
 * confirm dialogs, pull lists and read list rows. ReviewRoutes and BackendServer are read
 * afterwards to check what the app sent and what it spent.
 */
package com.welvivio;

import static com.welvivio.ConsultTest.confirm;
import static com.welvivio.ConsultTest.list;
import static com.welvivio.ConsultTest.pick;
import static com.welvivio.ConsultTest.pull;
import static com.welvivio.ConsultTest.row;
import static com.welvivio.ConsultTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welvivio.app.AppConfig;
import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.ReviewRoutes;
import com.welvivio.ui.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Contract review (ST0004) and law training (ST0005). */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest extends ScreenTest {

    /**
     * Gives each test its own directory, handed to pick for the contract image it adds; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void gallery() {
        // Registers ConsultTest.Gallery under the "media" authority before every test, so the
        // image picking in these tests resolves against it.
        Robolectric.setupContentProvider(ConsultTest.Gallery.class, "media");
    }

    /**
     * One use is granted and the submission spends it, so the remaining count goes from 1 to 0.
     */
    @Test
    public void submitsAContractForReviewFromHome() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0004", 1);
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.activate_tv);
        AgreementVerifyCommitAcvitity commit = follow(main, AgreementVerifyCommitAcvitity.class);
        type(commit, R.id.demand_et, "请重点看违约责任条款");
        pick(commit, folder, "租赁合同.png");
        confirm(commit, R.id.submit_tv);
        // The screen finishing is the sign that the submission has been answered, so the toast
        // ("submitted") and the backend state are checked only after it.
        waitFor(commit::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BackendServer.remaining(member, "ST0004"));
        // The member's first stored audit carries the typed request as description and the
        // uploaded files under "files".
        Map<String, Object> audit = ReviewRoutes.audits(member).get(0);
        assertEquals("请重点看违约责任条款", audit.get("description"));
        assertEquals("租赁合同.png", ((Map<?, ?>) ((List<?>) audit.get("files")).get(0)).get("fileName"));
    }

    @Test
    public void listsReviewsAndOpensTheReviewedFile() throws Exception {
        Map<String, Object> member = newMember();
        // Two uses are granted so that after one submission the counter reads 1 used and 1 left.
        grant(member, "ST0004", 2);
        signIn(member);
        AgreementVerifyCommitAcvitity commit = launch(AgreementVerifyCommitAcvitity.class, null);
        type(commit, R.id.demand_et, "采购合同");
        pick(commit, folder, "采购合同.png");
        confirm(commit, R.id.submit_tv);
        waitFor(commit::isFinishing);
        StewardActivity steward = launch(StewardActivity.class, null);
        click(steward, R.id.agreement_verify_rl);
        AgreementVerifyAcvitity list = follow(steward, AgreementVerifyAcvitity.class);
        // texts() joins the counter's shown texts one per line, so this prefix means used 1,
        // remaining 1.
        waitFor(() -> rows(list) == 1 && texts(list.findViewById(R.id.time_off_v)).startsWith("已用\n1 份\n剩余\n1 份\n"));
        // A row shows the title, a submit time whose year starts with 20, then the status "under
        // review".
        assertTrue(texts(row(list, 0)).matches("采购合同\n提交时间  20.*\n审核中\n"));

        String id = (String) ReviewRoutes.audits(member).get(0).get("_id");
        // Marks the review done on the backend with a reviewed document; the list shows that only
        // after a pull-down refresh.
        ReviewRoutes.finish(backend, member, id, "采购合同（审核意见）.docx", new byte[] {1});
        pull(list, true);
        waitFor(() -> rows(list) == 1 && texts(row(list, 0)).endsWith("已审核\n查看\n"));
        row(list, 0).findViewById(R.id.edit_tv).performClick();
        // Viewing the reviewed file starts an ACTION_VIEW intent whose data is the download URL
        // built from the URL root and the document's fileId.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Map<?, ?> document = (Map<?, ?>) ((List<?>) ReviewRoutes.audits(member).get(0).get("document")).get(0);
        assertEquals(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + document.get("fileId"), view.getDataString());

        // While a use remains, the list's commit button leads to the submit screen.
        click(list, R.id.commit_tv);
        follow(list, AgreementVerifyCommitAcvitity.class);
    }

    @Test
    public void reviewNeedsAFileAndLeadsToPurchaseWhenNoneIsLeft() {
        Map<String, Object> member = newMember();
        grant(member, "ST0004", 1);
        signIn(member);
        AgreementVerifyCommitAcvitity commit = launch(AgreementVerifyCommitAcvitity.class, null);
        // Submitting with no file shows "add at least one contract file" and leaves the screen
        // open.
        click(commit, R.id.submit_tv);
        assertEquals("至少添加一份合同文件", ShadowToast.getTextOfLatestToast());
        assertFalse(commit.isFinishing());
        // Spending the only granted use leaves none, so the list's commit button opens the
        // purchase screen for ST0004 instead.
        BackendServer.spend(member, "ST0004");
        AgreementVerifyAcvitity list = launch(AgreementVerifyAcvitity.class, null);
        click(list, R.id.commit_tv);
        assertEquals("ST0004", follow(list, BuySubpackageActivity.class).getIntent().getStringExtra("service_type"));
    }

    @Test
    public void stewardOpensTheTrainingWhileSomeIsLeft() {
        Map<String, Object> member = newMember();
        grant(member, "ST0005", 1);
        signIn(member);
        StewardActivity steward = launch(StewardActivity.class, null);
        // The tap is made only once the label reads 查看 ("view"), the state in which it leads to
        // the training list.
        waitFor(() -> "查看".equals(((TextView) steward.findViewById(R.id.law_train_op_tv)).getText().toString()));
        click(steward, R.id.law_train_op_tv);
        LawTrainAcvitity train = follow(steward, LawTrainAcvitity.class);
        // Opening the training spends nothing: the counter reads used 0, remaining 1 with a first
        // page of EACH_PAGE_NUM rows.
        waitFor(() -> rows(train) == AppConfig.EACH_PAGE_NUM && texts(train.findViewById(R.id.time_off_v)).startsWith("已用\n0 份\n剩余\n1 份\n"));
        assertEquals("1.劳动合同的订立与解除\n", texts(row(train, 0)));
        // Scrolling to the last row and pulling up loads the next page, bringing the list to 12
        // rows with the twelfth at index 11.
        list(train).setSelection(AppConfig.EACH_PAGE_NUM);
        pass(100);
        pull(train, false);
        waitFor(() -> rows(train) == 12);
        assertEquals("12.交通事故责任与赔偿\n", texts(row(train, 11)));

        // Pulling down from the top loads the first page again; the user scrolls while it loads.
        list(train).setSelection(0);
        pass(100);
        pull(train, true);
        // The list may be empty for a moment while the first page reloads; scrolling it then
        // checks that the screen copes, and the wait ends when a full page is back.
        waitFor(() -> {
            if (rows(train) == 0) {
                list(train).scrollListBy(100);
            }
            return rows(train) == AppConfig.EACH_PAGE_NUM;
        });
        assertEquals("1.劳动合同的订立与解除\n", texts(row(train, 0)));
    }
}
