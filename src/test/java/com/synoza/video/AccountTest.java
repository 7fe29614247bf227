/*
 * Robolectric tests for the account screen's unbind flow, the notice list and detail, and the web
 * portal page. Each test gets a fresh server from the Backend rule and opens screens the way the
 * home screen does. It checks both what the UI shows and what the server answers afterwards. A
 * login from a second machinecode shows whether the account is still bound to this device.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.db.UserDao;
import com.synoza.video.domain.User;
import com.synoza.video.service.ApkUpgradeService;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.ui.AccountActivity;
import com.synoza.video.ui.HomeActivity;
import com.synoza.video.ui.MyOrderActivity;
import com.synoza.video.ui.NoticeActivity;
import com.synoza.video.ui.NoticeDetailActivity;
import com.synoza.video.ui.UniseduActivity;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.ShareUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account (unbind), the notices and the portal page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Before each test the rule starts a local server and points the JVM HTTP proxy at it, so the
     * app's own URLs reach that server. Afterwards it stops the server and clears the proxy.
     */
    @Rule public final Backend backend = new Backend();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // GlobalApplication.activities is static and outlives a single test in the same JVM, so it
        // is emptied here; the unbind test later asserts it is empty.
        GlobalApplication.activities.clear();
    }

    /** Clicks home entry n (dividers between) and starts what it opens. */
    private <T extends Activity> T openFromHome(int entry, Class<T> expected) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.func_container)).getChildAt(2 * (entry - 1)).performClick();
        // Robolectric only records the started Intent. The test checks its target and then builds
        // that activity with setup, so its onCreate runs.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The demo account bound to this device and stored as LoginActivity stores it. */
    private void loggedIn(String password) throws Exception {
        // Logging in with this device's own identifier binds the account to it, and the server
        // must accept.
        assertTrue(login(DeviceUtil.getImei()).contains("success"));
        ShareUtil.setString("username", "13800138000");
        // The stored password is the MD5 of the argument. refusedUnbind passes a different
        // password so the server rejects the unbind request.
        ShareUtil.setString("pwd", Md5Secret.md5Use(password));
        ShareUtil.setString("email", "demo@course.example");
        ShareUtil.setString("phoneno", "13800138000");
        User user = new User("demo@course.example", "演示学员", "13800138000", 200L, "2024-03-01", 1);
        // Saving the user creates the database file that the unbind test expects to be deleted;
        // the user is also cached in CacheUtil.
        new UserDao().save(user);
        CacheUtil.setUser(user);
    }

    private static Object cachedUser() throws Exception {
        // CacheUtil's private static field "user" is read by reflection, so a test can see that
        // unbinding cleared it.
        Field f = CacheUtil.class.getDeclaredField("user");
        f.setAccessible(true);
        return f.get(null);
    }

    private AccountActivity unbind() throws Exception {
        final AccountActivity account = openFromHome(4, AccountActivity.class);
        account.findViewById(R.id.btn_unbind).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.dialog_msg_unbinder), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // && binds tighter than ||. The wait ends when the activity finishes, or when the latest
        // alert is neither a progress dialog nor the confirm dialog, which means a result dialog
        // is up.
        waitFor(() -> account.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return account;
    }

    @Test
    public void accountShowsStoredDataAndOpensOrders() throws Exception {
        loggedIn("123456");
        AccountActivity account = openFromHome(4, AccountActivity.class);
        ViewGroup box = account.findViewById(R.id.sort_list_layout);
        // Data rows alternate with dividers, so the rows are children 0, 2 and 4.
        assertEquals("demo@course.example", ((TextView) box.getChildAt(0).findViewById(R.id.content)).getText().toString());
        assertEquals("13800138000", ((TextView) box.getChildAt(2).findViewById(R.id.content)).getText().toString());
        assertEquals("我的订单", ((TextView) box.getChildAt(4).findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) account.findViewById(R.id.tips)).getText().toString().contains("只能绑定一个设备"));
        box.getChildAt(4).performClick();
        assertEquals(MyOrderActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unbindClearsStoredStateAndFreesTheAccount() throws Exception {
        loggedIn("123456");
        // The account is bound to this device at this point, so a login from another machinecode
        // must be refused.
        assertTrue(login("another-device").contains("failed"));
        assertTrue(app.getDatabasePath("synoza_video.db").exists());
        AccountActivity account = unbind();

        assertEquals(account.getString(R.string.toast_unbind), ShadowToast.getTextOfLatestToast());
        // Unbinding stops the upgrade service; Robolectric records the stop on the application.
        assertEquals(ApkUpgradeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", ShareUtil.getString("username", ""));
        assertFalse(app.getDatabasePath("synoza_video.db").exists());
        assertNull(cachedUser());
        assertTrue(account.isFinishing());
        assertTrue(GlobalApplication.activities.isEmpty());
        // The server has released the binding, so the second device can now log in.
        assertTrue(login("another-device").contains("success"));
    }

    @Test
    public void refusedUnbindShowsTheReasonAndKeepsState() throws Exception {
        loggedIn("wrong-password");
        AccountActivity account = unbind();

        // The server's reason is shown verbatim in an alert, and nothing local is cleared.
        assertEquals("手机号或密码错误，解除绑定失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("13800138000", ShareUtil.getString("username", ""));
        assertTrue(app.getDatabasePath("synoza_video.db").exists());
        assertFalse(account.isFinishing());
        assertTrue(login("another-device").contains("failed"));
    }

    @Test
    public void noticesListAndOpenTheirDetail() throws Exception {
        // uid is stored the way LoginActivity stores it, so the notice requests carry it.
        ShareUtil.setInt("uid", 1);
        NoticeActivity notices = openFromHome(5, NoticeActivity.class);
        final ListView list = notices.findViewById(R.id.listview);
        // Loading is asynchronous: the wait lasts until the adapter is set and the loading dialog
        // is dismissed.
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, list.getAdapter().getCount());
        // getView builds row 1 directly, so no layout pass is needed to read it.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("考研课程上线", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("2024-05-10", ((TextView) row.findViewById(R.id.datetime)).getText().toString());

        // The title shown in the detail comes with the Intent, while its body loads from the
        // server afterwards.
        list.performItemClick(row, 1, 1);
        Intent intent = shadowOf(notices).getNextStartedActivity();
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        assertEquals("考研课程上线", ((TextView) detail.findViewById(R.id.bar_title)).getText().toString());
        final TextView content = detail.findViewById(R.id.tv_notice_detail);
        waitFor(() -> content.getText().length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("考研英语课程已上线，考研高频词汇限时免费领取。", content.getText().toString());
    }

    @Test
    public void noticesThatFailToLoadSayWhy() throws Exception {
        // nid 999 names a notice the server doesn't have, and the detail reports that with a
        // toast.
        Intent gone = new Intent(app, NoticeDetailActivity.class).putExtra("nid", "999");
        Robolectric.buildActivity(NoticeDetailActivity.class, gone).setup();
        waitFor(() -> "该消息不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing listens on port 1, so the list request fails to connect and shows the network
        // error. The rule clears the property after the test.
        System.setProperty("http.proxyPort", "1"); // the server can't be reached
        Robolectric.buildActivity(NoticeActivity.class).setup();
        waitFor(() -> app.getString(R.string.error_net).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void portalPageLoadsClosesItsDialogAndGoesBackFirst() {
        UniseduActivity page = Robolectric.buildActivity(UniseduActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(ConstantNetUtil.URL_UNISEDU_ZIXUN, shadowOf(web).getLastLoadedUrl());
        // The loading dialog stays up from the first load until onPageFinished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web, ConstantNetUtil.URL_UNISEDU_ZIXUN);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String next = "http://www.edu-portal.example/wap/News.aspx";
        // Returning true means the client handled the link itself, loading it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        // Back navigates the WebView while it has history and finishes the page only when it has
        // none.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        UniseduActivity failing = Robolectric.buildActivity(UniseduActivity.class).setup().get();
        WebView web2 = failing.findViewById(R.id.webview);
        // Any load error must show the network error toast and close the loading dialog.
        shadowOf(web2).getWebViewClient().onReceivedError(web2, -2, "host lookup", ConstantNetUtil.URL_UNISEDU_ZIXUN);
        assertEquals(failing.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
