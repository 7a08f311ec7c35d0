/*
 * Robolectric tests that drive the contract-drafting screens against the stub backend. They cover
 * choosing a category, subcategory and role, answering the question pages, previewing and
 * finishing, listing drafts, continuing a draft, and dictating a custom request. Each test creates
 * a member, gives it quota or a paid package, signs in and launches a screen. It then taps views
 * and follows each started activity in turn, so every step depends on the screen the previous step
 * opened. Drafts can also be seeded straight into ContractRoutes through seed, and only finished
 * ones are generated. Helpers such as loaded, row and tapRow wrap their checks in waitFor because
 * lists and categories load asynchronously.
 */
package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;

import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.ContractRoutes;
import com.welvivio.ui.BuySubpackageActivity;
import com.welvivio.ui.MainActivity;
import com.welvivio.ui.SmartAgreementAcvitity;
import com.welvivio.ui.SmartAgreementAqAcvitity;
import com.welvivio.ui.SmartAgreementCategoryAcvitity;
import com.welvivio.ui.SmartAgreementFinishAcvitity;
import com.welvivio.ui.SmartAgreementPreviewAcvitity;
import com.welvivio.ui.SmartAgreementSearchAcvitity;
import com.welvivio.ui.SmartAgreementSearchResultAcvitity;
import com.welvivio.ui.SmartAgreementSelectAcvitity;
import com.welvivio.ui.SmartAgreementSelectDingAcvitity;
import com.welvivio.ui.StewardActivity;
import com.welvivio.widget.QuestionComboView;
import com.welvivio.widget.QuestionMultiView;
import com.welvivio.widget.SpeechEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric so activities, dialogs and the speech recognizer are shadowed in the JVM;
 * click, follow, launch, waitFor and the other screen helpers are inherited from ScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDraftTest extends ScreenTest {

    @Test
    public void draftFromTemplateToFinishedContract() throws Exception {
        Map<String, Object> member = newMember();
        paid(member, "PD0003");
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.company_tv);
        SmartAgreementSelectAcvitity select = loaded(follow(main, SmartAgreementSelectAcvitity.class));
        click(select, R.id.cate_tv_gere);
        pick(select, R.id.cate1_ll, "房屋租赁合同");
        // Next is pressed with only the category picked, so the subcategory check fires before the
        // valid path continues.
        click(select, R.id.next_ll);
        waitToast("请选择合同细分");
        pick(select, R.id.cate2_ll, "住宅租赁");
        pick(select, R.id.role_ll, "承租方");
        click(select, R.id.next_ll);
        confirm("您确定消费1份合同起草服务？");

        SmartAgreementAqAcvitity aq = follow(select, SmartAgreementAqAcvitity.class);
        ViewGroup qa = aq.findViewById(R.id.qa_ll);
        // The question page fills asynchronously, and type indexes children directly, so all three
        // question views must exist before typing.
        waitFor(() -> qa.getChildCount() == 3);
        // Next with empty fields stops on the first question's error toast, and the counter still
        // shows page 1 of 2.
        click(aq, R.id.next_tv);
        waitToast("问题1 请输入内容");
        assertTrue(texts(aq.getWindow().getDecorView()).contains("第1页/共2页"));
        type(qa, 0, "Zhang San");
        type(qa, 1, "Li Hua");
        // After the second next, the same qa container holds page two, so children 0, 1 and 2 are
        // now the combo, multi and amount questions.
        click(aq, R.id.next_tv);
        ((ViewGroup) qa.getChildAt(0).findViewById(R.id.combo_rg)).getChildAt(1).performClick();
        ((ViewGroup) qa.getChildAt(1).findViewById(R.id.multi_ll)).getChildAt(0).performClick();
        // The third question's help icon opens a dialog whose text is checked. The dialog is
        // dismissed so it is no longer showing when later helpers look at the latest dialog.
        qa.getChildAt(2).findViewById(R.id.h_iv).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("单位为元"));
        ShadowDialog.getLatestDialog().dismiss();
        type(qa, 2, "3000");
        click(aq, R.id.next_tv);

        SmartAgreementPreviewAcvitity preview = follow(aq, SmartAgreementPreviewAcvitity.class);
        // Finish is only pressed once the PDF view has become visible.
        waitFor(() -> preview.findViewById(R.id.pdf_v).getVisibility() == View.VISIBLE);
        click(preview, R.id.step_finish);
        SmartAgreementFinishAcvitity finish = follow(preview, SmartAgreementFinishAcvitity.class);
        // The member's first stored contract is the one just drafted; joined with spaces are its
        // category, subcategory, target, role and status, and the status is expected to be 2 after
        // finishing.
        Map<String, Object> draft = ContractRoutes.contracts(member).get(0);
        assertEquals("NW101GR NW201GR01 NW301GR01 NW401GR02 2", draft.get("type1") + " " + draft.get("type") + " "
                + draft.get("target") + " " + draft.get("role") + " " + draft.get("status"));
        // The one draft used the service, so no ST0003 quota remains for the member.
        assertEquals(0, BackendServer.remaining(member, "ST0003"));

        click(finish, R.id.cat_tv);
        // The view intent's URL is fetched, and the bytes are decoded as ISO-8859-1 so each byte
        // maps to exactly one char, which makes the %PDF header check byte-exact.
        assertTrue(new String(download(shadowOf(finish).getNextStartedActivity()), "ISO-8859-1").startsWith("%PDF"));
        click(finish, R.id.risk_tv);
        assertEquals(Intent.ACTION_VIEW, shadowOf(finish).getNextStartedActivity().getAction());
        click(finish, R.id.files_tv);
        // The attachments dialog must list the summary entry; tapping its name then starts another
        // ACTION_VIEW intent.
        Dialog files = ShadowDialog.getLatestDialog();
        assertTrue(texts(files.getWindow().getDecorView()).contains("合同摘要"));
        files.findViewById(R.id.name_tv).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(finish).getNextStartedActivity().getAction());
    }

    @Test
    public void searchByChipOrKeywordHistoryFillsTheSelection() {
        signIn(newMember());
        SmartAgreementSelectAcvitity select = loaded(launch(SmartAgreementSelectAcvitity.class, null));
        click(select, R.id.search_jin);
        choose(select, SmartAgreementSearchResultAcvitity.class, R.id.result_lv, "劳动合同");
        // A chip pick sets only the category: the role row still shows its unselected prompt, and
        // the chip's text turns white.
        assertTrue(texts(select.findViewById(R.id.role_ll)).contains("请选择"));
        assertEquals(Color.WHITE, ((TextView) select.findViewById(R.id.cate_tv_qiye_1)).getCurrentTextColor());

        click(select, R.id.search_tv);
        SmartAgreementSearchAcvitity search = follow(select, SmartAgreementSearchAcvitity.class);
        ((EditText) search.findViewById(R.id.keyword_et)).setText("租赁");
        click(search, R.id.search);
        choose(search, SmartAgreementSearchResultAcvitity.class, R.id.result_lv, "住宅租赁");
        // The search screen finishes once the result comes back to it, so its own result must then
        // be handed on to the selection screen.
        back(select, search);
        String shown = texts(select.getWindow().getDecorView());
        assertTrue(shown, shown.contains("房屋租赁合同") && shown.contains("住宅租赁"));
        click(select, R.id.search_tv);
        search = follow(select, SmartAgreementSearchAcvitity.class);
        assertTrue(texts(search.findViewById(R.id.history_lv)).contains("租赁"));
    }

    @Test
    public void missingChoicesRepickedRoleNoTemplateAndNoneLeft() {
        Map<String, Object> member = newMember();
        // Exactly one ST0003 is granted, so the second confirm below must be refused.
        grant(member, "ST0003", 1);
        signIn(member);
        DataHolder.getInstance().setCategoryMap(null); // as when the app has just started
        SmartAgreementSelectAcvitity select = loaded(launch(SmartAgreementSelectAcvitity.class, null));
        click(select, R.id.next_ll);
        waitToast("请选择约定的事");
        pick(select, R.id.cate1_ll, "劳动合同");
        click(select, R.id.next_ll);
        waitToast("请选择合同角色");
        // The role is picked twice, and the stored role must be the code of the later pick.
        pick(select, R.id.role_ll, "用人单位");
        pick(select, R.id.role_ll, "劳动者");
        click(select, R.id.next_ll);
        confirm("您确定消费1份合同起草服务？");
        // The question screen is opened but left alone; the test keeps using the selection screen
        // underneath it.
        follow(select, SmartAgreementAqAcvitity.class);
        Map<String, Object> draft = ContractRoutes.contracts(member).get(0);
        assertEquals("NW102QY NW401QY02", draft.get("type1") + " " + draft.get("role"));

        click(select, R.id.next_ll);
        confirm("您确定消费1份合同起草服务？");
        // With the single quota spent, confirming again only raises the no-quota toast, and no
        // second contract is stored.
        waitToast("该项服务已没有剩余量，请确认");
        assertEquals(1, ContractRoutes.contracts(member).size());

        ((EditText) select.findViewById(R.id.keyword_et)).setText("离婚");
        // A keyword search from the selection screen's own field opens the same results list as
        // the chips.
        click(select, R.id.search_iv);
        choose(select, SmartAgreementSearchResultAcvitity.class, R.id.result_lv, "离婚协议");
        click(select, R.id.next_ll);
        // A template the app cannot generate is refused at next with a toast, and no confirm
        // dialog is shown.
        waitToast("您选择的文书，安和平台暂时不支持自助生成,请拨打安和平台热线电话咨询");
    }

    @Test
    public void myDraftsShowCountsRowsAndBuyWhenNoneLeft() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0003", 2);
        rental(member, false);
        labour(member);
        signIn(member);
        StewardActivity steward = launch(StewardActivity.class, null);
        click(steward, R.id.smart_agreement_rl);
        SmartAgreementAcvitity drafts = follow(steward, SmartAgreementAcvitity.class);
        // The unfinished draft sits in a row showing its drafting time and carries the red marker;
        // the finished one shows a completion time.
        View drafting = row(drafts, "起草时间");
        assertTrue(texts(drafting).contains("房屋租赁合同.docx"));
        assertTrue(texts(row(drafts, "完成时间")).contains("劳动合同.docx"));
        assertEquals(View.VISIBLE, drafting.findViewById(R.id.red_button_image_qicao).getVisibility());
        waitFor(() -> texts(drafts.findViewById(R.id.time_off_v)).contains("剩余\n0 份"));
        waitFor(() -> "购买".equals(((TextView) drafts.findViewById(R.id.select_tv)).getText().toString()));
        click(drafts, R.id.select_tv);
        // The buy screen is opened for the same service type the drafts consume.
        assertEquals("ST0003", follow(drafts, BuySubpackageActivity.class).getIntent().getStringExtra("service_type"));
    }

    @Test
    public void continueDraftWithItsSavedAnswers() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0003", 1);
        rental(member, false);
        signIn(member);
        SmartAgreementAcvitity drafts = launch(SmartAgreementAcvitity.class, null);
        // op1 on a drafting row continues the draft, reopening the selection screen with its saved
        // choices.
        row(drafts, "起草时间").findViewById(R.id.op1_tv_qicao).performClick();
        SmartAgreementSelectAcvitity select = loaded(follow(drafts, SmartAgreementSelectAcvitity.class));
        TextView next = select.findViewById(R.id.next_tv);
        waitFor(() -> "填写相关信息".equals(next.getText().toString())); // the saved choices, locked
        assertTrue(texts(select.getWindow().getDecorView()).contains("承租方"));
        click(select, R.id.next_ll);
        SmartAgreementAqAcvitity aq = follow(select, SmartAgreementAqAcvitity.class);
        ViewGroup qa = aq.findViewById(R.id.qa_ll);
        waitFor(() -> qa.getChildCount() == 3);
        // Seed answer 1 fills the first field of page one.
        assertEquals("Wang Wu", ((EditText) qa.getChildAt(0).findViewById(R.id.a_et)).getText().toString());
        click(aq, R.id.next_tv);
        // On page two, the combo question has its second button checked, matching the seeded
        // answer.
        assertTrue(((RadioButton) ((ViewGroup) qa.getChildAt(0).findViewById(R.id.combo_rg)).getChildAt(1)).isChecked());
        click(aq, R.id.next_tv);
        SmartAgreementPreviewAcvitity preview = follow(aq, SmartAgreementPreviewAcvitity.class);
        waitFor(() -> preview.findViewById(R.id.pdf_v).getVisibility() == View.VISIBLE);
        click(preview, R.id.step_finish);
        follow(preview, SmartAgreementFinishAcvitity.class);
        Map<String, Object> draft = ContractRoutes.contracts(member).get(0);
        // Finishing moves the status from the seeded 1 to 2. Answer number 4 is the fourth answer
        // argument of rental, so it must still read as seeded.
        assertEquals("2 季付", draft.get("status") + " " + ContractRoutes.answer(draft, "4"));
    }

    @Test
    public void customRequestDictatedThenShownReadOnly() {
        Map<String, Object> member = newMember();
        grant(member, "ST0003", 1);
        signIn(member);
        SmartAgreementAcvitity drafts = launch(SmartAgreementAcvitity.class, null);
        click(drafts, R.id.select_tv);
        SmartAgreementSelectAcvitity select = loaded(follow(drafts, SmartAgreementSelectAcvitity.class));
        click(select, R.id.dingzhi);
        SmartAgreementSelectDingAcvitity ding = follow(select, SmartAgreementSelectDingAcvitity.class);
        SpeechEditText demand = ding.findViewById(R.id.demand_et);
        // Next with an empty demand only raises the 5–500 character length toast.
        click(ding, R.id.next_tv);
        waitToast("请输入您的需求。长度5-500个字符");

        Application app = ding.getApplication();
        // Dictation needs the RECORD_AUDIO grant and a service registered for RecognitionService's
        // interface, so that SpeechRecognizer can find a recognizer in the shadow package manager.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The touch lands on the field's last pixel (width−1, height−1), which is where this test
        // reaches the dictation control.
        demand.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, demand.getWidth() - 1, demand.getHeight() - 1, 0));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of("需要一份房屋装修合同")));
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(heard);
        assertEquals("需要一份房屋装修合同", demand.getText().toString());
        click(ding, R.id.next_tv);
        confirm("您确定消费1份合同起草服务？");
        follow(ding, MainActivity.class);
        // A custom request is stored with the type2 code shown, and the dictated text as its
        // comment.
        assertEquals("NW2999 需要一份房屋装修合同", ContractRoutes.contracts(member).get(0).get("type2") + " "
                + ContractRoutes.contracts(member).get(0).get("comment"));

        drafts = launch(SmartAgreementAcvitity.class, null);
        row(drafts, "其他.docx").findViewById(R.id.op1_tv_qicao).performClick();
        ding = follow(drafts, SmartAgreementSelectDingAcvitity.class);
        assertEquals(View.GONE, ding.findViewById(R.id.next_tv).getVisibility());
        assertFalse(ding.findViewById(R.id.demand_et).isEnabled());
        assertEquals("需要一份房屋装修合同", ((TextView) ding.findViewById(R.id.demand_et)).getText().toString());
        SpeechEditText shown = ding.findViewById(R.id.demand_et);
        // The recognizer recorded before the touch must still be the newest one afterward, which
        // proves the disabled field started no recognition.
        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shown.getWidth() - 1, shown.getHeight() - 1, 0));
        assertSame(last, ShadowSpeechRecognizer.getLatestSpeechRecognizer()); // no mic, no dictation
    }

    @Test
    public void questionsRedrawnShowEachOptionOnceAndKeepTheAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        Question combo = question("combo", new String[] {"是"}, new String[] {"否"});
        Answer choice = new Answer("1", "combo");
        QuestionComboView comboView = new QuestionComboView(context, combo, choice, 1);
        ViewGroup buttons = comboView.findViewById(R.id.combo_rg);
        buttons.getChildAt(1).performClick();
        // saveValue copies the checked button's option text into the answer, so the second button
        // gives its option text.
        comboView.saveValue();
        assertEquals("否", choice.value);
        // Redrawing from the same answer must keep the button count at two, one per option, with
        // the saved button still checked.
        comboView.setAnswer(choice);
        assertEquals(2, buttons.getChildCount());
        assertTrue(((RadioButton) buttons.getChildAt(1)).isChecked());

        Answer picked = new Answer("2", "multi");
        picked.value = new ArrayList<String>(List.of("家电"));
        QuestionMultiView multiView = new QuestionMultiView(context, question("multi", new String[] {"家具"},
                new String[] {"家电"}), picked, 2);
        // Setting and then saving a preselected list must return the same one-item list.
        multiView.setAnswer(picked);
        multiView.saveValue();
        assertEquals(List.of("家电"), picked.value);
    }

    /**
     * Builds question number 1 of the given type; each varargs array becomes one option, in order.
     * The options are copied into an ArrayList that can be changed, and List.of rejects a null
     * array.
     */
    static Question question(String type, String[]... options) {
        Question q = new Question();
        q.number = 1;
        q.type = type;
        q.body = "问题";
        q.options = new ArrayList<String[]>(List.of(options));
        return q;
    }

    @Test
    public void finishedDraftOpensContractNoticeAndAttachments() throws Exception {
        Map<String, Object> member = newMember();
        grant(member, "ST0003", 2);
        rental(member, true);
        labour(member);
        signIn(member);
        SmartAgreementAcvitity drafts = launch(SmartAgreementAcvitity.class, null);
        View rental = row(drafts, "房屋租赁合同");
        rental.findViewById(R.id.op1_tv_qicao).performClick();
        // op1 on a finished row downloads a real PDF, checked byte-exactly as in the first test.
        assertTrue(new String(download(shadowOf(drafts).getNextStartedActivity()), "ISO-8859-1").startsWith("%PDF"));
        rental.findViewById(R.id.op2_tv_qicao).performClick();
        assertTrue(download(shadowOf(drafts).getNextStartedActivity()).length > 0);
        rental.findViewById(R.id.op3_tv_qicao).performClick();
        Dialog files = ShadowDialog.getLatestDialog();
        assertTrue(texts(files.getWindow().getDecorView()).contains("合同摘要"));
        files.findViewById(R.id.name_tv).performClick();
        assertTrue(download(shadowOf(drafts).getNextStartedActivity()).length > 0);
        row(drafts, "劳动合同").findViewById(R.id.op2_tv_qicao).performClick();
        waitToast("没有风险提示文档");
    }

    /** An unfinished or finished draft of a home lease, as the member answered it. */
    static void rental(Map<String, Object> member, boolean finished) throws Exception {
        // Six answers, numbered 1 to 6 in this order; the fifth is a list rather than a string.
        seed(member, finished, "NW101GR", "房屋租赁合同", "NW201GR01", "NW301GR01", "NW401GR02",
                "Wang Wu", "Zhao Liu", "2026年3月1日", "季付", List.of("家电"), "2500");
    }

    /** A finished labour contract: its template has no risk notice. */
    static void labour(Map<String, Object> member) throws Exception {
        // Always finished; only three answers are given, numbered 1 to 3.
        seed(member, true, "NW102QY", "劳动合同", "NW201QY01", "0", "NW401QY01", "Acme", "Sun Qi", "2026年1月5日");
    }

    /** A draft as /contract/add takes it from the app, with its answers; finished through /contract/generate. */
    static void seed(Map<String, Object> member, boolean finished, String type1, String name, String type, String target,
            String role, Object... answers) throws Exception {
        // The name is URL-encoded as UTF-8 with .docx appended, type2 repeats the type code, and
        // the status starts at 1. Map.of throws on a null value such as a missing _id, and copying
        // into a HashMap gives ContractRoutes a map it can change.
        Map<String, Object> draft = ContractRoutes.add(member, new HashMap<String, Object>(Map.of("uid", member.get("_id"),
                "type1", type1, "type2", type, "type", type, "name", URLEncoder.encode(name, "utf-8") + ".docx",
                "target", target, "role", role, "status", "1", "comment", "")));
        List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
        // Answers are numbered from 1 in argument order; for example, the fourth argument becomes
        // number "4".
        for (int i = 0; i < answers.length; i++) {
            answer.add(Map.of("number", String.valueOf(i + 1), "value", answers[i]));
        }
        // The answers are attached through the id of the stored draft returned by add, not through
        // the map passed in.
        ContractRoutes.update(member, (String) draft.get("_id"), answer);
        if (finished) {
            ContractRoutes.generate(member, (String) draft.get("_id"));
        }
    }

    /** The row of the drafts list that shows the text, once loaded. */
    static View row(SmartAgreementAcvitity drafts, String text) {
        // The PullToRefreshListView wraps a plain ListView, and the rows are that inner view's
        // children.
        ListView list = ((PullToRefreshListView) drafts.findViewById(R.id.pull_refresh_lv)).getRefreshableView();
        // A one-slot array lets the lambda record the match, because captured locals must be
        // effectively final.
        View[] found = new View[1];
        waitFor(() -> {
            // Only attached children are scanned, so a row that is not laid out is never found; if
            // several rows match, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks the row in the list screen that the caller started for a result, and hands the choice back. */
    static void choose(Activity caller, Class<? extends Activity> type, int list, String name) {
        // The chooser must have been started by the caller's previous tap; it is followed, the
        // matching row is tapped, and its result is returned.
        Activity chooser = follow(caller, type);
        tapRow(chooser.findViewById(list), name);
        back(caller, chooser);
    }

    /** The selection screen once its categories have loaded and its side holds its category. */
    static SmartAgreementSelectAcvitity loaded(SmartAgreementSelectAcvitity select) {
        waitFor(() -> {
            // Reads the screen's private cateList field by reflection. Loading counts as done only
            // when the list is non-empty, its first slot is set, and the latest dialog is no
            // longer showing.
            List<?> slots = ReflectionHelpers.getField(select, "cateList");
            return !slots.isEmpty() && slots.get(0) != null && !ShadowDialog.getLatestDialog().isShowing();
        });
        return select;
    }

    /** Taps the row, picks the named entry in the category screen it opens, and hands the choice back. */
    static void pick(Activity select, int row, String name) {
        click(select, row);
        choose(select, SmartAgreementCategoryAcvitity.class, R.id.cate_lv, name);
    }

    /** Taps the first row of the list that shows the text. */
    static void tapRow(ListView list, String text) {
        int[] at = { -1 };
        waitFor(() -> {
            // Goes through the adapter from last to first, keeping the lowest matching index, so
            // the first match wins even when it is off screen; each row view is built fresh from
            // the adapter.
            for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
                at[0] = texts(list.getAdapter().getView(i, null, list)).contains(text) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Clicks a freshly built view of the matched row, passing the index as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
    }

    /** Hands the result of a screen started for one back to its caller. */
    static void back(Activity caller, Activity started) {
        // The started screen must already be finishing, meaning it has set its result, before
        // answer delivers that result to the caller.
        assertTrue(started.isFinishing());
        answer(caller, started);
        waitFor(() -> true);
    }

    /** Accepts the confirmation dialog showing the message. */
    static void confirm(String message) {
        // Waits until a dialog is showing and contains the message, so a stale or dismissed dialog
        // is never accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
    }

    /**
     * Types into the answer field of the question view at the given child index of the page.
     */
    static void type(ViewGroup questions, int index, String text) {
        ((EditText) questions.getChildAt(index).findViewById(R.id.a_et)).setText(text);
    }

    /**
     * Accepts only ACTION_VIEW intents, opens their data URL and returns the whole body;
     * try-with-resources closes the stream even when reading fails.
     */
    static byte[] download(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            return in.readAllBytes();
        }
    }
}
