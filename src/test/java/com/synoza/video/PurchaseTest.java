/*
 * Robolectric tests for buying courses: the course list grouped by subject, free courses, the
 * order detail with balance, coupon and Alipay payment, the coupon screen, and the order list.
 * Each test starts with the demo uid stored and a fresh server, drives the screens, and checks the
 * server's own view with direct form posts. Balances are traced from a starting 200. A result one
 * activity returns to another is handed over with receiveResult.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.ui.CouponActivity;
import com.synoza.video.ui.HomeActivity;
import com.synoza.video.ui.MyOrderActivity;
import com.synoza.video.ui.OnlineBookActivity;
import com.synoza.video.ui.OrderDetailActivity;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Course list, free and paid courses, order detail and payment, coupons, my orders. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @Rule public final Backend backend = new Backend();

    @Before
    public void setUp() {
        // With the executor replaced, an AsyncTask's background work runs inside execute on the
        // calling thread. After idle() its result is already on screen, so no waitFor is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs in execute()
        ShareUtil.setInt("uid", 1); // the demo account (balance 200, owns course 301), as LoginActivity stores it
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        // The main looper is drained so onPostExecute and other posted work have run before the
        // test reads the screen.
        idle();
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String post(String url, String... kv) {
        Map<String, String> extra = new HashMap<String, String>();
        // kv holds key, value pairs, so its length must be even. The common machinecode,
        // versioncode and uid fields are added, so each request is made as the stored uid.
        for (int i = 0; i < kv.length; i += 2) extra.put(kv[i], kv[i + 1]);
        return new String(NetUtil.post(url, NetUtil.getPostParams(RuntimeEnvironment.getApplication(), extra)));
    }

    private static Intent detailFor(String bid, String title, String yprice) {
        // Builds the Intent the order detail expects under goods_info, for a course not reached
        // through the list.
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("goods_info",
                new SingleContentBean(bid, title, 3, 0, yprice, yprice, "", 0, 2));
    }

    /** The rows of the course list: group n's parent (labels, rows, dividers). */
    private static ViewGroup group(OnlineBookActivity a, int n) {
        // Each child of container is one subject. Its parent view holds a label at child 0 and
        // course rows at even positions 2 and 4, with dividers between them.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(n).findViewById(R.id.parent);
    }

    private static OnlineBookActivity courses() {
        HomeActivity home = start(HomeActivity.class, null);
        ((ViewGroup) home.findViewById(R.id.func_container)).getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookActivity.class.getName(), intent.getComponent().getClassName());
        return start(OnlineBookActivity.class, intent);
    }

    /** Taps a course row's buy button: the order detail it starts for a result. */
    private static IntentForResult buy(OnlineBookActivity a, View row) {
        row.findViewById(R.id.btn_action).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // 101 is the request code the course list uses for the order detail; payByBalance passes
        // this started Intent back with the result.
        assertEquals(101, started.requestCode);
        return started;
    }

    /** Pays the order detail from the balance and hands its result back to the course list. */
    private static void payByBalance(OnlineBookActivity a, IntentForResult started, OrderDetailActivity d) {
        d.findViewById(R.id.ll_balance_pay).performClick();
        // Paying from the balance first asks for confirmation, and the detail finishes only after
        // ok.
        assertEquals(d.getString(R.string.dialog_buy_order), alert());
        ok();
        assertTrue(d.isFinishing());
        // The detail's result code and Intent are delivered to the course list by hand; the list
        // then marks the row as bought.
        shadowOf(a).receiveResult(started.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    /** The result that CouponActivity hands back for the coupon GOOD20 (20 off). */
    private static Intent goodCoupon() {
        CouponActivity c = start(CouponActivity.class, new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class));
        ((EditText) c.findViewById(R.id.et_coupon_code)).setText(" good20 ");
        c.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals(200, shadowOf(c).getResultCode());
        return shadowOf(c).getResultIntent();
    }

    @Test
    public void courseListGroupsBooksUnderALabelThenVideosAndOpensDetail() {
        OnlineBookActivity a = courses();
        // The server returns two subjects, so container holds two groups.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.container)).getChildCount());
        ViewGroup cet4 = group(a, 0);
        assertEquals("英语四级", text((View) cet4.getParent(), R.id.tv_subject));
        assertEquals(a.getString(R.string.label_book), text(cet4.getChildAt(0), R.id.label));
        assertEquals("四级核心词汇", text(cet4.getChildAt(2), R.id.title));
        assertEquals("共1200节课　原价30元　现价20元", text(cet4.getChildAt(2), R.id.introduce));
        assertEquals("购买", text(cet4.getChildAt(2), R.id.btn_action));
        assertEquals("四级听力精讲", text(cet4.getChildAt(4), R.id.title));
        assertEquals("已购买", text(cet4.getChildAt(4), R.id.btn_action));

        // A row already bought opens a dialog with the course's expiry and description instead of
        // buying.
        cet4.getChildAt(4).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.content).getRootView();
        assertEquals("本课程过期时间是：2027-06-30", text(dialog, R.id.deadline));
        assertTrue(text(dialog, R.id.content).startsWith("名师讲解四级听力"));
    }

    @Test
    public void courseListThatFailsToLoadShowsTheMessage() {
        // Nothing listens on port 1, so the list load fails and shows the error as an alert.
        System.setProperty("http.proxyPort", "1"); // nothing answers
        OnlineBookActivity a = start(OnlineBookActivity.class, null);
        assertEquals(a.getString(R.string.error_net), alert());
    }

    @Test
    public void freeCourseIsBoughtAfterConfirmation() {
        OnlineBookActivity a = courses();
        View row = group(a, 1).getChildAt(2);
        assertEquals("考研高频词汇", text(row, R.id.title));
        row.findViewById(R.id.btn_action).performClick();
        // A free course skips the order detail: first a confirmation naming the course, then a
        // success alert.
        assertTrue(alert().contains("考研高频词汇"));
        ok();
        assertEquals("已购买", text(row, R.id.btn_action));
        assertEquals("支付成功", alert());
        // The server's own list of this user's books now holds id 102.
        assertTrue(post(ConstantNetUtil.URL_MYGETBOOKS).contains("\"102\""));
    }

    @Test
    public void paidCourseOpensOrderDetailAndBalancePayMarksItBought() {
        OnlineBookActivity a = courses();
        View row = group(a, 1).getChildAt(4);
        IntentForResult started = buy(a, row);
        OrderDetailActivity d = start(OrderDetailActivity.class, started.intent);
        assertEquals("考研阅读强化", text(d, R.id.tv_order_title));
        // The balance is 200 and the price 150, so paying leaves 200 - 150 = 50, as checked below.
        assertEquals("￥200", text(d, R.id.tv_available_balance));
        assertEquals("￥150", text(d, R.id.tv_real_price));

        payByBalance(a, started, d);
        assertEquals("已购买", text(row, R.id.btn_action));
        assertEquals("购买成功", alert());
        assertTrue(post(ConstantNetUtil.GET_BALANCE).contains("\"virtualbank\":50"));
    }

    @Test
    public void couponThatCoversThePriceIsPaidByBalanceAndTheCourseBought() {
        OnlineBookActivity a = courses();
        View row = group(a, 0).getChildAt(2);
        IntentForResult started = buy(a, row);
        OrderDetailActivity d = start(OrderDetailActivity.class, started.intent);
        assertEquals("四级核心词汇", text(d, R.id.tv_order_title));
        d.findViewById(R.id.rl_use_coupon).performClick();
        // The coupon screen's result is handed to the detail by hand. A 20 coupon on a 20 course
        // brings the price to 0.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, 200, goodCoupon());
        assertEquals("￥0", text(d, R.id.tv_real_price));

        payByBalance(a, started, d);
        assertEquals("已购买", text(row, R.id.btn_action));
        assertEquals("购买成功", alert());
        // With nothing left to pay, the balance stays at 200.
        assertTrue(post(ConstantNetUtil.GET_BALANCE).contains("\"virtualbank\":200"));
    }

    @Test
    public void shortBalanceIsRefusedAndAlipayAnswersUnpaid() throws Exception {
        // Creates a fresh account: it requests a verification code, then registers with the code
        // the server issued, read back from the server.
        post(ConstantNetUtil.URL_VERCODE, "uuid", "u", "phoneno", "13900000001");
        String user = post(ConstantNetUtil.URL_REGIST, "uuid", "u", "phoneno", "13900000001", "email", "",
                "password", "x", "vercode", backend.server.getSmsCode("13900000001"));
        // The new account's uid replaces the demo one. Its balance is 0, so the 20 course can't be
        // paid from it.
        ShareUtil.setInt("uid", new JSONObject(user).getJSONObject("data").getInt("uid")); // balance 0

        OrderDetailActivity d = start(OrderDetailActivity.class, detailFor("101", "四级核心词汇", "20"));
        d.findViewById(R.id.ll_balance_pay).performClick();
        assertEquals(d.getString(R.string.error_buy_yue), alert());

        d.findViewById(R.id.btn_pay_alipay).performClick();
        idle();
        // Alipay does not complete here and reports failure, and the detail stays open.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        String orders = post(ConstantNetUtil.ORDER_LIST);
        // The attempt left an unpaid order, state 0, for course 101 on the server.
        assertTrue(orders.contains("\"bid\":\"101\"") && orders.contains("\"orderstate\":0"));
    }

    @Test
    public void couponIsCheckedAndAGoodOneComesOffThePrice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class);
        CouponActivity c = start(CouponActivity.class, intent);
        // Submitting with no code just closes the screen.
        c.findViewById(R.id.btn_submit).performClick();
        assertTrue(c.isFinishing());

        c = start(CouponActivity.class, intent);
        // Each unusable code gets its own toast, and the same screen is reused for all three.
        String[][] cases = {{"nope", "无效的优惠券/折扣券"}, {"old10", "优惠券已过期!"}, {"used30", "优惠券已经使用!"}};
        for (String[] k : cases) {
            ((EditText) c.findViewById(R.id.et_coupon_code)).setText(k[0]);
            c.findViewById(R.id.btn_submit).performClick();
            idle();
            assertEquals(k[1], ShadowToast.getTextOfLatestToast());
        }
        Intent coupon = goodCoupon();

        OrderDetailActivity d = start(OrderDetailActivity.class, detailFor("302", "考研阅读强化", "150"));
        d.findViewById(R.id.rl_use_coupon).performClick();
        IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(CouponActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(d).receiveResult(started.intent, 200, coupon);
        assertEquals("GOOD20", text(d, R.id.tv_coupon_desc));
        // 150 - 20 = 130.
        assertEquals("￥130", text(d, R.id.tv_real_price));
        d.findViewById(R.id.ll_balance_pay).performClick();
        ok();
        // 200 - 130 = 70 shows the server charged the discounted amount.
        assertTrue(post(ConstantNetUtil.GET_BALANCE).contains("\"virtualbank\":70")); // the order carried the coupon
    }

    @Test
    public void myOrdersListNewestFirstWithStatesAndPayTheUnpaidOne() throws Exception {
        MyOrderActivity m = start(MyOrderActivity.class, null);
        // On a fresh server there are no orders yet, so the reminder shows.
        assertEquals(View.VISIBLE, m.findViewById(R.id.tv_reminder).getVisibility());

        // Creates an unpaid order for 302 with the coupon. It then creates a second order for 101
        // and pays it from the balance: 200 - 20 = 180.
        String unpaid = new JSONObject(post(ConstantNetUtil.ORDERID, "bid", "302", "couponcode", "GOOD20"))
                .getJSONObject("data").getString("orderid");
        String paid = new JSONObject(post(ConstantNetUtil.ORDERID, "bid", "101"))
                .getJSONObject("data").getString("orderid");
        assertTrue(post(ConstantNetUtil.URL_PAY_BALANCE, "orderid", paid).contains("\"result\":\"0\""));

        // A new screen is built so it loads both orders.
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class).setup();
        idle();
        m = screen.get();
        ListView list = m.findViewById(R.id.lv_my_order);
        assertEquals(View.GONE, m.findViewById(R.id.tv_reminder).getVisibility());
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        // Newest first: the paid order was created last, so it is row 0.
        assertEquals(paid, text(first, R.id.tv_order_num));
        assertEquals("已完成交易", text(first, R.id.tv_order_state));
        // A completed order without a coupon hides the pay area and the coupon details.
        assertEquals(View.GONE, first.findViewById(R.id.rl_pay_container).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.rl_coupon_container).getVisibility());
        assertEquals("未付款", text(second, R.id.tv_order_state));
        assertEquals("GOOD20", text(second, R.id.tv_coupon_id));
        assertEquals("￥-20", text(second, R.id.tv_coupon_cash));
        // The unpaid order shows the coupon's -20 and 150 - 20 = 130 due.
        assertEquals("￥130", text(second, R.id.tv_real_pay));

        second.findViewById(R.id.btn_pay).performClick();
        IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        // Paying from the list opens the order detail for the existing orderid instead of creating
        // an order.
        assertEquals(unpaid, started.intent.getStringExtra("orderid"));
        OrderDetailActivity d = start(OrderDetailActivity.class, started.intent);
        // After the earlier 20 payment the balance is 180, and the coupon stored on the order
        // applies again.
        assertEquals("￥180", text(d, R.id.tv_available_balance));
        assertEquals("GOOD20", text(d, R.id.tv_coupon_desc));
        assertEquals("￥130", text(d, R.id.tv_real_price));
        d.findViewById(R.id.ll_balance_pay).performClick();
        ok();
        assertTrue(d.isFinishing());
        String orders = post(ConstantNetUtil.ORDER_LIST);
        // Splitting on the key counts its occurrences. There are still two orders, so the existing
        // order was paid and no new one was created.
        assertEquals(2, orders.split("\"orderid\"").length - 1); // paid the order that came in
        assertFalse(orders.contains("\"orderstate\":0"));

        // back on the list, which reloads in onStart: a layout before the new orders land keeps the old ones
        screen.pause().stop().restart().start();
        // The list is laid out before the reloaded data is posted. resume and idle then let that
        // data land, and row 1, the former unpaid order, must now read as completed.
        list.layout(0, 0, 480, 800);
        screen.resume();
        idle();
        assertEquals("已完成交易", text(list.getAdapter().getView(1, null, list), R.id.tv_order_state));
    }
}
