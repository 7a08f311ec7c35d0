/*
 * Robolectric tests for requesting an invoice on an order and for adding and editing mailing
 * addresses, run against the stub backend's invoice and order routes. Each test seeds a member,
 * often with one stored address and an order, signs in and launches the screen under test with
 * intent extras. Each started screen is followed and then closed with answer, innermost screen
 * first, so results climb back up the chain. fill drives the invoice form through the type tables,
 * the address list and submit, and expects the member to have exactly one address. The list
 * helpers row, rows and tapRow come from PurchaseTest.
 */
package com.welvivio;

import static com.welvivio.PurchaseTest.row;
import static com.welvivio.PurchaseTest.rows;
import static com.welvivio.PurchaseTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welvivio.stubserver.InvoiceRoutes;
import com.welvivio.stubserver.OrderRoutes;
import com.welvivio.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest extends ScreenTest {

    /**
     * JSON of one address in the stub's shape: recipient, mobile, an area of province, city and
     * town objects each with id and name, then street and postcode. A later test removes the town
     * object by exact substring, so this text must keep that exact form.
     */
    static final String ADDRESS = "{\"postName\":\"王芳\",\"mobile\":\"13912345678\",\"area\":{\"province\":{\"id\":\"440000\","
            + "\"name\":\"广东省\"},\"city\":{\"id\":\"440300\",\"name\":\"深圳市\"},\"town\":{\"id\":\"440305\",\"name\":\"南山区\"},"
            + "\"streets\":\"科技园路1号\",\"postcode\":\"518057\"}}";

    /**
     * Matches rows by prefix of their text and taps the first match; if no row matches, the test
     * fails with an AssertionError naming the text.
     */
    static void tapText(ListView list, String name) {
        for (int i = 0; i < rows(list); i++) {
            if (texts(row(list, i)).startsWith(name)) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Opens the type table behind the given form row, expects exactly two rows to load, taps the
     * named one and returns the choice to the form.
     */
    static void pick(FapiaoAcvitity f, int id, String name) {
        click(f, id);
        TypeTableAcvitity table = follow(f, TypeTableAcvitity.class);
        ListView list = table.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 2);
        tapText(list, name);
        answer(f, table);
    }

    /** Fills in the invoice with the member's one address and submits it. */
    static void fill(FapiaoAcvitity f) {
        ((EditText) f.findViewById(R.id.fapiao_tatou)).setText("深圳某某科技有限公司");
        // The type and the content are picked through the same two-row table screen, one after the
        // other.
        pick(f, R.id.fapiao_type, "增值税普通发票");
        pick(f, R.id.fapiao_content, "法律服务费");
        click(f, R.id.fapiao_address);
        AddressAcvitity addresses = follow(f, AddressAcvitity.class);
        ListView list = addresses.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        tapRow(list, 0);
        answer(f, addresses);
        // The chosen address comes back as province, city, town and street joined with no
        // separators after a label.
        assertEquals("收货地址:广东省深圳市南山区科技园路1号", text(f, R.id.fapiao_re_add));
        click(f, R.id.fapiao_sure);
        // A successful submit finishes the form; the caller must still deliver its result with
        // answer.
        waitFor(f::isFinishing);
    }

    /**
     * Uses the test's backend instance, so the address belongs to the same stub server the app
     * talks to.
     */
    Map<String, Object> memberWithAddress() {
        Map<String, Object> member = newMember();
        InvoiceRoutes.addAddress(backend, member, ADDRESS);
        return member;
    }

    /**
     * Extras expected by the order detail screens: num "0", the order's _id, and paytype "1".
     */
    static Intent order(Map<String, Object> order) {
        return new Intent().putExtra("num", "0").putExtra("orderid", (String) order.get("_id")).putExtra("paytype", "1");
    }

    @Test
    public void invoiceRequestedOnAnOrderIsIssuedAndShown() {
        Map<String, Object> member = memberWithAddress();
        Map<String, Object> order = OrderRoutes.addOrder(backend, member, "PD0003", 1);
        signIn(member);
        OrderDetailAcvitity detail = launch(OrderDetailAcvitity.class, order(order));
        waitText(detail, R.id.order_detail_num, (String) order.get("num"));
        click(detail, R.id.order_detail_fapiao);
        FapiaoAcvitity fapiao = follow(detail, FapiaoAcvitity.class);
        // The form shows 200 as the amount of this one-item order.
        assertEquals("发票金额：200", text(fapiao, R.id.fapiao_amount));
        fill(fapiao);
        answer(detail, fapiao);
        // Once the form's result is delivered, the detail button reads as issued, and tapping it
        // again opens the view screen.
        assertEquals("已开具", text(detail, R.id.order_detail_fapiao));
        click(detail, R.id.order_detail_fapiao);
        LookFapiaoAcvitity look = follow(detail, LookFapiaoAcvitity.class);
        waitText(look, R.id.fapiao_tatou, "深圳某某科技有限公司");
        assertEquals("< 返回\n查看发票\n发票金额：200\n发票抬头\n深圳某某科技有限公司\n发票类型\n增值税普通发票\n发票内容\n法律服务费\n"
                + "邮寄信息\n收货人：王芳\n手机：13912345678\n收货地址：广东省深圳市南山区科技园路1号\n邮政编码：518057\n",
                texts(look.findViewById(android.R.id.content)));
    }

    @Test
    public void invoiceAddedLaterToAPaidOrderOpensFromIt() {
        Map<String, Object> member = memberWithAddress();
        Map<String, Object> order = OrderRoutes.addOrder(backend, member, "PD0001", 1);
        OrderRoutes.markPaid(backend, (String) order.get("_id"));
        signIn(member);
        LookOrderDetailAcvitity look = launch(LookOrderDetailAcvitity.class, order(order).putExtra("payname", "汇款凭证"));
        waitText(look, R.id.order_detail_fapiao, "补开发票 >");
        click(look, R.id.order_detail_fapiao);
        FapiaoAcvitity fapiao = follow(look, FapiaoAcvitity.class);
        click(fapiao, R.id.fapiao_sure);
        waitToast("提交失败，请重试");
        // A failed submit leaves the form open, so the same form can be filled and sent again.
        assertFalse(fapiao.isFinishing());
        fill(fapiao);
        answer(look, fapiao);
        click(look, R.id.order_detail_fapiao);
        // The view screen receives the invoice id stored on the order under the invoceid extra.
        assertEquals(order.get("invoice"), follow(look, LookFapiaoAcvitity.class).getIntent().getStringExtra("invoceid"));
    }

    @Test
    public void addressIsAddedWithItsAreaAndEdited() {
        signIn(newMember());
        PersonalActivity personal = launch(PersonalActivity.class, null);
        click(personal, R.id.menu_address_tv);
        AddressAcvitity addresses = follow(personal, AddressAcvitity.class);
        click(addresses, R.id.add_tv);
        NewAddressAcvitity add = follow(addresses, NewAddressAcvitity.class);
        ((EditText) add.findViewById(R.id.name_et)).setText("王芳");
        ((EditText) add.findViewById(R.id.mobile_et)).setText("13912345678");
        ((EditText) add.findViewById(R.id.address_et)).setText("科技园路1号");
        ((EditText) add.findViewById(R.id.postcode_et)).setText("518057");
        click(add, R.id.ll_item_area);
        AreaSelectActivity area = follow(add, AreaSelectActivity.class);
        tapText(area.findViewById(R.id.province_lv), "广东省");
        // The province screen opens a sub-area screen in which the city and then the district are
        // tapped in turn.
        SubAreaSelectActivity sub = follow(area, SubAreaSelectActivity.class);
        tapText(sub.findViewById(R.id.province_lv), "深圳市");
        tapText(sub.findViewById(R.id.province_lv), "南山区");
        // Results return innermost first: the sub-area screen to the province screen, then the
        // province screen to the form.
        answer(area, sub);
        answer(add, area);
        assertEquals("广东省深圳市南山区", text(add, R.id.area_tv));
        click(add, R.id.submit_bt);
        waitToast("地址新增成功");
        answer(addresses, add);
        ListView list = addresses.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 1);
        // A list row shows name and mobile, then area plus street and postcode, each pair
        // separated by two spaces.
        assertEquals("王芳  13912345678\n广东省深圳市南山区科技园路1号  518057\n", texts(row(list, 0)));

        tapRow(list, 0);
        NewAddressAcvitity edit = follow(addresses, NewAddressAcvitity.class);
        assertEquals("广东省深圳市南山区", text(edit, R.id.area_tv));
        ((EditText) edit.findViewById(R.id.address_et)).setText("深南大道9988号");
        click(edit, R.id.submit_bt);
        waitToast("地址修改成功");
        answer(addresses, edit);
        // The list refreshes asynchronously, so the edited row is waited for rather than read at
        // once.
        waitFor(() -> texts(row(list, 0)).equals("王芳  13912345678\n广东省深圳市南山区深南大道9988号  518057\n"));
    }

    @Test
    public void addressOfACityWithoutDistrictsIsSaved() {
        Map<String, Object> member = newMember();
        String noTown = ADDRESS.replace(",\"town\":{\"id\":\"440305\",\"name\":\"南山区\"}", "");
        Map<String, Object> stored = InvoiceRoutes.addAddress(backend, member, noTown);
        signIn(member);
        NewAddressAcvitity edit = launch(NewAddressAcvitity.class,
                new Intent().putExtra("address", "{\"_id\":\"" + stored.get("_id") + "\"," + noTown.substring(1)));
        assertEquals("广东省深圳市", text(edit, R.id.area_tv));
        click(edit, R.id.submit_bt);
        waitToast("地址修改成功");
    }

    @Test
    public void badMobileOrPostcodeShowsItsMessage() {
        NewAddressAcvitity add = launch(NewAddressAcvitity.class, new Intent().putExtra("address", ADDRESS));
        for (String[] attempt : new String[][] {{"1391234567", "518057", "请输入正确的手机号码"},
                {"13912345678", "51805", "请输入正确的邮政编码，邮政编码为6位数"}}) {
            ((EditText) add.findViewById(R.id.mobile_et)).setText(attempt[0]);
            ((EditText) add.findViewById(R.id.postcode_et)).setText(attempt[1]);
            click(add, R.id.submit_bt);
            waitToast(attempt[2]);
        }
    }
}
