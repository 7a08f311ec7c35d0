/*
 * Tests purchase, payment, order and card flows under Robolectric against the backend server's
 * account and order routes. Tests set up members, orders and spent services directly on the
 * server, drive screens by taps, and read results both from views and from the server's order
 * maps, which the app's requests change in place. The static helpers reach list rows through their
 * adapters, unwrapping header adapters, and read private fields by reflection where a screen keeps
 * its lists or refresh listener out of reach. openUnpaid and choosePayType bundle the steps shared
 * by the order-detail tests.
 */
package com.welvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.kpo.alipay.AlipayUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.unionpay.uppay.PayActivity;
import com.welvivio.stubserver.AccountRoutes;
import com.welvivio.stubserver.BackendServer;
import com.welvivio.stubserver.OrderRoutes;
import com.welvivio.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends ScreenTest {

    /** The rows of a list (built by its adapter), past any header. */
    static View row(ListView list, int position) {
        // Positions count from the first data row: a header wrapper is unwrapped so header views
        // never shift the index.
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Passing no view to recycle asks the adapter for its own view of that position instead of
        // reading the list's children, so rows outside the visible area can be read too.
        return adapter.getView(position, null, list);
    }

    static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Counts data rows only, leaving out the headers and footers of a wrapped adapter.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
    }

    /** Taps a row of a product, card or order list. */
    static void tapRow(ListView list, int position) {
        // The row's position is passed as both position and id to the list's item-click handling.
        list.performItemClick(row(list, position), position, position);
    }

    /** One of OrderActivity's two lists ("leftView" unfinished, "rightView" finished). */
    static ListView orderList(OrderActivity orders, String name) {
        // The field holds the pull-to-refresh wrapper; the inner ListView is the one whose adapter
        // holds the rows.
        return ((PullToRefreshListView) field(OrderActivity.class, name, orders)).getRefreshableView();
    }

    static Object field(Class<?> type, String name, Object of) {
        try {
            // getDeclaredField looks only in the given class, so callers name the class that
            // declares the field, as with PullToRefreshBase below.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static String status(Map<String, Object> order) {
        return (String) order.get("status");
    }

    OrderDetailAcvitity openUnpaid(Map<String, Object> order, String paytype) {
        OrderDetailAcvitity d = launch(OrderDetailAcvitity.class, new Intent().putExtra("num", "0")
                .putExtra("orderid", (String) order.get("_id")).putExtra("paytype", paytype));
        // Waiting for the order number shows the order has loaded before any tap.
        waitText(d, R.id.order_detail_num, (String) order.get("num"));
        return d;
    }

    void choosePayType(OrderDetailAcvitity d, int row, String label) {
        click(d, R.id.order_detail_paytype);
        PayTypeSelectAcvitity select = follow(d, PayTypeSelectAcvitity.class);
        // row is the id of the option to tap on the select screen, such as R.id.pay03_rl.
        click(select, row);
        answer(d, select);
        // The chosen method's label must show on the detail screen once the select screen has
        // answered.
        assertEquals(label, text(d, R.id.order_detail_paytype));
    }

    @Test
    public void stewardTabShowsValidityActionsAndMarkers() {
        Map<String, Object> member = newMember();
        // With ST0005 spent twice its tile offers 购买, and the contract reminder lights marker 2
        // but not marker 1.
        paid(member, "PD0000");
        BackendServer.spend(member, "ST0005");
        BackendServer.spend(member, "ST0005");
        AccountRoutes.remind(member, "contractAudit");
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.steward_ib);
        StewardActivity steward = follow(main, StewardActivity.class);
        assertTrue(main.isFinishing()); // the tab it left does not stay behind
        // Validity shows as a four-digit year and two-digit month and day joined by dots.
        waitFor(() -> text(steward, R.id.time_off_tv).matches("服务有效期：\\d{4}\\.\\d\\d\\.\\d\\d"));
        waitText(steward, R.id.law_consult_op_tv, "开始服务");
        waitText(steward, R.id.law_train_op_tv, "购买");
        assertEquals("开始服务", text(steward, R.id.lawyer_letter_op_tv));
        waitFor(() -> steward.findViewById(R.id.has_new_red_2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, steward.findViewById(R.id.has_new_red_1).getVisibility());
        // The letter tile's button goes to the send screen; the used-up training tile goes to
        // purchase for ST0005.
        click(steward, R.id.lawyer_letter_op_tv);
        follow(steward, LawyerLetterSendAcvitity.class);
        click(steward, R.id.law_train_op_tv);
        assertEquals("ST0005", follow(steward, BuySubpackageActivity.class).getIntent().getStringExtra("service_type"));
    }

    @Test
    public void loggedOutStewardTileLeadsToIntroThenPurchaseBehindLogin() {
        // Without a signed-in member the validity line says so, yet the tiles still open the
        // service intro.
        StewardActivity steward = launch(StewardActivity.class, null);
        assertEquals("服务有效期：您尚未登录", text(steward, R.id.time_off_tv));
        click(steward, R.id.law_consult_rl);
        SubAboutAcvitity intro = follow(steward, SubAboutAcvitity.class);
        assertEquals("法律咨询", text(intro, R.id.title_tv));
        click(intro, R.id.buy_tv);
        BuySubpackageActivity buy = follow(intro, BuySubpackageActivity.class);
        ListView list = buy.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        // The only product row starts with its name, four spaces and the price.
        assertTrue(((TextView) row(list, 0)).getText().toString().startsWith("法律咨询（30分钟）    ￥100"));
        tapRow(list, 0);
        // Choosing a product while logged out leads to login instead of an order.
        follow(buy, LoginActivity.class);
    }

    @Test
    public void aboutShowsServicePagesWithoutBuying() {
        signIn(newMember());
        PersonalActivity personal = launch(PersonalActivity.class, null);
        click(personal, R.id.menu_about_tv);
        AboutAcvitity about = follow(personal, AboutAcvitity.class);
        click(about, R.id.agreement_verify_tv);
        SubAboutAcvitity page = follow(about, SubAboutAcvitity.class);
        assertEquals("合同审核", text(page, R.id.title_tv));
        // Opened from About, the service page hides its buy button.
        assertFalse(page.findViewById(R.id.buy_tv).isShown());
    }

    @Test
    public void myPackageShowsOrderAndCountsAndOpensServices() {
        Map<String, Object> member = newMember();
        Map<String, Object> order = paid(member, "PD0000");
        // The single ST0003 spend shows in the flqc counts: 5 total, 1 used, 4 left.
        BackendServer.spend(member, "ST0003");
        signIn(member);
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.steward_tv);
        WoStewardActivity mine = follow(main, WoStewardActivity.class);
        waitText(mine, R.id.dingdan_hao, (String) order.get("num"));
        assertTrue(text(mine, R.id.daoqiriqi).matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        waitText(mine, R.id.flqc_sheng, "4");
        assertEquals("5 1", text(mine, R.id.flqc_zong) + " " + text(mine, R.id.flqc_yi));
        waitText(mine, R.id.flls_zong, "3");
        // Consultation under this package has no count, so its left field reads 无限时.
        waitText(mine, R.id.flzx_sheng, "无限时");
        click(mine, R.id.flzx_id);
        // The consultation entry goes through the steward screen on to the consultation screen, so
        // two follows are chained.
        follow(follow(mine, StewardActivity.class), LawConsultAcvitity.class);
        click(mine, R.id.goumai_id);
        follow(mine, BuyPackageActivity.class);
    }

    @Test
    public void finiteConsultationShowsTotalUsedAndLeft() {
        Map<String, Object> member = newMember();
        // This package gives 30 consultations; one spend leaves 29.
        paid(member, "PD0001");
        BackendServer.spend(member, "ST0001");
        signIn(member);
        WoStewardActivity mine = launch(WoStewardActivity.class, null);
        waitText(mine, R.id.flzx_sheng, "29");
        assertEquals("30 1", text(mine, R.id.flzx_zong) + " " + text(mine, R.id.flzx_yi));
    }

    @Test
    public void buyPackageCreatesOrderThatPaysOnlyWithMethodAndCancels() {
        Map<String, Object> member = newMember();
        signIn(member);
        StewardActivity steward = launch(StewardActivity.class, null);
        click(steward, R.id.buy_tv);
        BuyPackageActivity buy = follow(steward, BuyPackageActivity.class);
        assertEquals("法律管家", text(buy, R.id.title_tv));
        ListView list = buy.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        // Tapping the package creates an order on the server, the member's first, whose number the
        // detail screen shows.
        tapRow(list, 0);
        OrderDetailAcvitity detail = follow(buy, OrderDetailAcvitity.class);
        waitFor(() -> !text(detail, R.id.order_detail_num).isEmpty());
        Map<String, Object> order = OrderRoutes.orders(member).get(0);
        assertEquals(order.get("num"), text(detail, R.id.order_detail_num));
        // Name, price and three service fields are joined with spaces into one string.
        assertEquals("法律管家年度套餐 ￥1980 无限次 5份 8折", text(detail, R.id.order_detail_name) + " "
                + text(detail, R.id.order_detail_money) + " " + text(detail, R.id.order_detail_type1) + " "
                + text(detail, R.id.order_detail_type3) + " " + text(detail, R.id.order_detail_type6));
        // Paying before a method is chosen only toasts; no payment screen is started.
        click(detail, R.id.pay_btn);
        waitToast("还没有选择支付方式");
        assertNull(shadowOf(detail).getNextStartedActivity());
        choosePayType(detail, R.id.pay03_rl, "凭证上传");
        click(detail, R.id.cancel_btn);
        // right_tv confirms the cancel dialog; the server's order map then carries status OS0004.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        waitToast("订单取消成功。");
        assertTrue(detail.isFinishing());
        assertEquals("OS0004", status(order));
    }

    @Test
    public void alipayAndUnionPayAnswerUnpaidUnlessTheTestPays() {
        Map<String, Object> member = newMember();
        Map<String, Object> order = OrderRoutes.addOrder(backend, member, "PD0003", 1);
        signIn(member);
        OrderDetailAcvitity detail = openUnpaid(order, "1");
        choosePayType(detail, R.id.pay02_rl, "银联支付");
        click(detail, R.id.order_detail_youhui);
        // On this order the coupon field answers with its message instead of opening a coupon
        // list.
        assertEquals("专项购买不可使用", text(detail, R.id.order_detail_youhui));
        click(detail, R.id.pay_btn);
        // With no result set, the UnionPay screen answers without success and the detail starts
        // nothing.
        answer(detail, follow(detail, PayActivity.class));
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Setting the next result to success makes the following payment pass, after which the
        // order list is started.
        PayActivity.setNextResult("success");
        pass(2000);
        click(detail, R.id.pay_btn);
        answer(detail, follow(detail, PayActivity.class));
        waitToast("付款成功，请等待法率网的开通服务通知。");
        assertEquals(OrderActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        choosePayType(detail, R.id.pay01_rl, "支付宝");
        pass(2000);
        click(detail, R.id.pay_btn);
        // The Alipay path first calls getSafeCloudByAPP on the server; the test waits for that
        // request before timing the reply.
        waitFor(() -> backend.calls.contains("GET /order/getSafeCloudByAPP"));
        long answered = System.currentTimeMillis() + 1000; // the reply reaches Alipay's stand-in, which cancels
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(shadowOf(detail).getNextStartedActivity());
        // With this result status set, the next Alipay payment succeeds, the order list follows
        // and the order becomes OS0001.
        AlipayUtils.setNextResultStatus("9000");
        pass(2000);
        click(detail, R.id.pay_btn);
        waitToast("付款成功。");
        follow(detail, OrderActivity.class);
        assertEquals("OS0001", status(order));
    }

    @Test
    public void homeTileBuysThroughPayScreenAndVoucherAwaitsConfirmation() {
        // The home screen opens with no member; sign-in happens after the purchase screen is open,
        // and its list still loads one product.
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.activate_tv);
        GoumaidAcvitity buy = follow(main, GoumaidAcvitity.class);
        Map<String, Object> member = newMember();
        signIn(member);
        ListView list = buy.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        tapRow(list, 0);
        ZhifuActivity pay = follow(buy, ZhifuActivity.class);
        Map<String, Object> order = OrderRoutes.orders(member).get(0);
        // Tapping the product creates a one-copy contract-audit order at ￥200, shown on the pay
        // screen with its number.
        waitText(pay, R.id.shijian, "合同审核（1份）");
        assertEquals(order.get("num") + " ￥200", text(pay, R.id.order_detail_num) + " " + text(pay, R.id.order_detail_money));
        click(pay, R.id.pay_btn);
        waitToast("还没有选择支付方式");
        click(pay, R.id.order_detail_paytype);
        PayTypeSelectAcvitity select = follow(pay, PayTypeSelectAcvitity.class);
        click(select, R.id.pay03_rl);
        answer(pay, select);
        click(pay, R.id.pay_btn);

        // Paying by voucher leads to the voucher upload screen, showing the amount and order
        // number.
        HuikuanAcvitity voucher = follow(pay, HuikuanAcvitity.class);
        assertEquals("￥200", text(voucher, R.id.amount_tv));
        waitText(voucher, R.id.ordernum_tv, (String) order.get("num"));
        click(voucher, R.id.submit_bt);
        waitToast("请选择汇款凭证图片");
        click(voucher, R.id.voucher_iv);
        // Tapping the picture starts a pick; the test answers it with a content Uri whose bytes it
        // registered with the resolver.
        Intent pick = shadowOf(voucher).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://gallery.stand.in/images/7");
        shadowOf(voucher.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("JPEG voucher".getBytes()));
        shadowOf(voucher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        click(voucher, R.id.submit_bt);
        waitToast("凭证已提交，请等待确认。");
        OrderActivity orders = follow(voucher, OrderActivity.class);
        // Submitting the voucher sets status OS0001 and payType 3, yet the order stays in the
        // unfinished list marked 待确认.
        assertEquals("OS0001", status(order));
        assertEquals("3", order.get("payType"));
        ListView unpaid = orderList(orders, "leftView");
        waitFor(() -> rows(unpaid) == 1);
        assertEquals("待确认", ((TextView) row(unpaid, 0).findViewById(R.id.op_tv)).getText().toString());
    }

    @Test
    public void ordersListBothTabsAndBackOfficePaymentMovesAndCreditsTheOrder() {
        Map<String, Object> member = newMember();
        Map<String, Object> unpaid = OrderRoutes.addOrder(backend, member, "PD0004", 1);
        paid(member, "PD0001");
        signIn(member);
        PersonalActivity personal = launch(PersonalActivity.class, null);
        click(personal, R.id.menu_order_cl);
        OrderActivity orders = follow(personal, OrderActivity.class);
        ListView left = orderList(orders, "leftView");
        ListView right = orderList(orders, "rightView");
        waitFor(() -> rows(left) == 1 && rows(right) == 1);
        // Tab labels carry the counts: one unfinished, one finished.
        assertEquals("未完成 1\n已完成 1\n", texts(orders.findViewById(R.id.tab_v)));
        // An unfinished row's op opens the payable detail for that order; a finished row's op
        // opens the read-only detail.
        row(left, 0).findViewById(R.id.op_tv).performClick();
        assertEquals(unpaid.get("_id"), follow(orders, OrderDetailAcvitity.class).getIntent().getStringExtra("orderid"));
        row(right, 0).findViewById(R.id.op_tv).performClick();
        LookOrderDetailAcvitity look = follow(orders, LookOrderDetailAcvitity.class);
        waitText(look, R.id.order_detail_name, "法律咨询（30分钟）");
        assertEquals("汇款凭证 30分钟", text(look, R.id.order_detail_paytype) + " " + text(look, R.id.order_detail_type1));

        MainActivity main = launch(MainActivity.class, null);
        // While the PD0004 order is unpaid the home tile leads to purchase; once it is marked paid
        // on the server, the same tile on the same screen opens contract submission, so the check
        // runs at each tap.
        click(main, R.id.activate_tv);
        follow(main, GoumaidAcvitity.class);
        OrderRoutes.markPaid(backend, (String) unpaid.get("_id"));
        click(main, R.id.activate_tv);
        follow(main, AgreementVerifyCommitAcvitity.class);
        // The credited service shows on the steward tile, and a fresh order screen lists both
        // orders as finished.
        StewardActivity steward = launch(StewardActivity.class, null);
        waitText(steward, R.id.agreement_verify_op_tv, "开始服务");
        click(steward, R.id.agreement_verify_op_tv);
        follow(steward, AgreementVerifyCommitAcvitity.class);
        OrderActivity again = launch(OrderActivity.class, null);
        waitFor(() -> rows(orderList(again, "rightView")) == 2 && rows(orderList(again, "leftView")) == 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ordersPageByTenAndRefreshFromTheTop() {
        Map<String, Object> member = newMember();
        // Twelve unpaid orders; the first load shows one page of ten.
        for (int i = 0; i < 12; i++) {
            OrderRoutes.addOrder(backend, member, "PD0003", 1);
        }
        signIn(member);
        OrderActivity orders = launch(OrderActivity.class, null);
        ListView left = orderList(orders, "leftView");
        waitFor(() -> rows(left) == 10);
        // The refresh listener is private to PullToRefreshBase, so it is read by reflection and
        // called directly.
        PullToRefreshBase.OnRefreshListener2<ListView> pull = (PullToRefreshBase.OnRefreshListener2<ListView>)
                field(PullToRefreshBase.class, "mOnRefreshListener2", field(OrderActivity.class, "leftView", orders));
        pull.onPullUpToRefresh(null);
        // Pulling up loads the next page: the remaining two give 12 rows.
        waitFor(() -> rows(left) == 12);
        OrderRoutes.addOrder(backend, member, "PD0003", 1);
        // Pulling down reloads from the top: the tab counts 13 and the list is back to one page of
        // 10.
        pull.onPullDownToRefresh(null);
        waitFor(() -> texts(orders.findViewById(R.id.tab_v)).startsWith("未完成 13"));
        assertEquals(10, rows(left));
        // An order without a product is left out of the list, and the next page starts after it all the same.
        OrderRoutes.orders(member).add(BackendServer.map("_id", backend.newId(), "num", "20260301000001", "status", "OS0001"));
        pull.onPullDownToRefresh(null);
        waitFor(() -> texts(orders.findViewById(R.id.tab_v)).startsWith("未完成 14"));
        // Ten orders fetched, the one without a product dropped: 9 rows, while the tab counts all
        // 14.
        assertEquals(9, rows(left));
        pull.onPullUpToRefresh(null);
        // The next page holds orders 11 to 14, so 9 + 4 = 13; waiting for at least 13 and then
        // asserting exactly 13 catches a page that overlaps.
        waitFor(() -> rows(left) >= 13);
        assertEquals(13, rows(left));
    }

    @Test
    public void activatedCardShowsInWalletAndDiscountsAPackage() {
        Map<String, Object> member = newMember();
        signIn(member);
        ZengzhiActivity services = launch(ZengzhiActivity.class, null);
        click(services, R.id.get_coupon);
        ActivateCardAcvitity activate = follow(services, ActivateCardAcvitity.class);
        ((EditText) activate.findViewById(R.id.card_et)).setText("LK20260001");
        // Activating the card toasts success and moves on to the wallet.
        click(activate, R.id.activate_bt);
        waitToast("激活成功");
        WalletAcvitity wallet = follow(activate, WalletAcvitity.class);
        // The wallet keeps its card list in a private field, read by reflection.
        ListView cards = (ListView) field(WalletAcvitity.class, "listview1", wallet);
        waitFor(() -> rows(cards) == 1);
        String card = texts(row(cards, 0));
        // The card row must show both its 20% and its number.
        assertTrue(card, card.contains("20%") && card.contains("LK20260001"));

        Map<String, Object> order = OrderRoutes.addOrder(backend, member, "PD0000", 1);
        OrderDetailAcvitity detail = openUnpaid(order, "2");
        click(detail, R.id.order_detail_youhui);
        YouhuiAcvitity coupons = follow(detail, YouhuiAcvitity.class);
        ListView list = coupons.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        tapRow(list, 0);
        answer(detail, coupons);
        // 20% off 1980 gives 1980 × 0.8 = 1584.0, shown next to 已选择.
        assertEquals("已选择 1584.0", text(detail, R.id.order_detail_youhui) + " " + text(detail, R.id.order_detail_money));
        // An amount with fen takes the coupon too, on both pay screens.
        order.put("amount", "1980.50");
        // The amount was changed straight in the server's map, so the reopened screen reads
        // 1980.50, and 1980.50 × 0.8 = 1584.4.
        OrderDetailAcvitity cents = openUnpaid(order, "2");
        click(cents, R.id.order_detail_youhui);
        // The coupon screen from before answers again, applying the same card to this screen.
        answer(cents, coupons);
        assertEquals("1584.4", text(cents, R.id.order_detail_money));
        // ZhifuActivity takes its extras as payType and orderId, not under the detail screen's
        // names.
        ZhifuActivity pay = launch(ZhifuActivity.class, new Intent().putExtra("payType", "2").putExtra("orderId", (String) order.get("_id")));
        waitText(pay, R.id.order_detail_money, "￥1980.50");
        click(pay, R.id.order_detail_youhui);
        answer(pay, coupons);
        assertEquals("1584.4", text(pay, R.id.order_detail_money));
    }

    @Test
    public void wrongOrUsedCardNumbersAreRefused() {
        signIn(newMember());
        // The attempts run in order: an unknown number, then a valid one that activates, then the
        // same one again, refused as already activated.
        for (String[] attempt : new String[][] {{"LK00000000", "卡号无效，请核对"}, {"LK20260003", "激活成功"},
                {"LK20260003", "该卡已被激活"}}) {
            ActivateCardAcvitity activate = launch(ActivateCardAcvitity.class, null);
            ((EditText) activate.findViewById(R.id.card_et)).setText(attempt[0]);
            click(activate, R.id.activate_bt);
            waitToast(attempt[1]);
        }
    }
}
