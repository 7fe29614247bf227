/*
 * Covers registration, login, splash re-login and the home screen through Robolectric against the
 * Backend rule's server. Helpers type into fields, click and then drain the main looper, poll for
 * the next started activity or for an alert that is not a progress dialog, and open web screens to
 * check that they load an asset that ships with the app. Tests seed ShareUtil values or UserDao
 * before building an activity, because the splash reads stored credentials when it starts. SMS
 * codes are read back from backend.server, and reflection reaches RegistActivity's handler so the
 * countdown can end without waiting.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoza.video.db.UserDao;
import com.synoza.video.domain.UpgradeInfo;
import com.synoza.video.ui.*;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, splash and home against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The phone number of the account the server accepts in the login tests.
     */
    private static final String DEMO = "13800138000";
    @Rule public final Backend backend = new Backend();

    /**
     * This class's own waitFor is called here in place of the statically imported one. It makes up
     * to 250 rounds of idle, check and a 20 ms sleep, about five seconds in all, and then fails.
     * Draining the looper first lets posted work finish before each check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the array cell keeps it. The lambda
     * cannot assign to a local variable.
     */
    private static Intent started(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Starts the web screen and checks that it loads the asset, which ships. */
    private static void assertShowsPage(Class<? extends Activity> screen, Intent intent, String page) throws Exception {
        // The activity is built from the received intent, so any extras it carries reach the web
        // screen.
        assertOpens(screen, intent);
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals("file:///android_asset/web/" + page, shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        // open() throws if the asset is missing from the app, which fails the test.
        a.getAssets().open("web/" + page).close();
    }

    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running idle() after the click lets handlers posted by the click run before the next
        // assertion.
        idle();
    }

    private static LoginActivity login(String phone, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        set(login, R.id.sid, phone);
        set(login, R.id.password, pwd);
        click(login, R.id.btn_login);
        return login;
    }

    private static String alertMessage() throws InterruptedException {
        // Unlike QuestionsTest's alert, this leaves the dialog open.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registerSendsCodeCountsDownAndStoresTheUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button starts RegistActivity, and that started intent is used to build it.
        click(login, R.id.btn_regist);
        RegistActivity reg = Robolectric.buildActivity(RegistActivity.class, started(login)).setup().get();

        click(reg, R.id.xieyi_text);
        // Tapping the agreement text opens AgreementActivity on agreement.html.
        assertShowsPage(AgreementActivity.class, started(reg), "agreement.html");
        String phone = "13912345678";
        set(reg, R.id.phoneno, phone);
        TextView send = reg.findViewById(R.id.btn_agaion_send);
        click(reg, R.id.btn_agaion_send);
        // The test waits until the server holds a code and the button shows 60. The button stays
        // unclickable while the countdown runs.
        waitFor(() -> backend.server.getSmsCode(phone) != null && send.getText().toString().contains("60"));
        assertFalse(send.isClickable());
        // Reaching 59 shows that the handler is ticking.
        waitFor(() -> send.getText().toString().contains("59"));
        // the countdown's last second makes the button clickable again, and a tap sends a new code
        Field countdown = RegistActivity.class.getDeclaredField("mhandler");
        countdown.setAccessible(true);
        ((Handler) countdown.get(reg)).obtainMessage(1, "1").sendToTarget();
        idle();
        assertTrue(send.isClickable());
        // The first code is kept so the test can check that the second tap makes the server issue
        // a different one.
        String first = backend.server.getSmsCode(phone);
        click(reg, R.id.btn_agaion_send);
        waitFor(() -> !first.equals(backend.server.getSmsCode(phone)));

        set(reg, R.id.email, "new@example.com");
        set(reg, R.id.password, "abcdef");
        set(reg, R.id.pwd_again, "abcdef");
        set(reg, R.id.vercode, backend.server.getSmsCode(phone));
        click(reg, R.id.btn_regist);
        // Without the agreement box ticked, registration stops at toast_checkxy.
        assertEquals(reg.getString(R.string.toast_checkxy), ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.check_ok)).setChecked(true);
        // A different user is stored first. After registration getUser returns the new email, so
        // registration replaces the stored user.
        new UserDao().save(new com.synoza.video.domain.User("old@example.com", "n", "13900000000", 0L, "2024-01-01", 9));
        click(reg, R.id.btn_regist);
        assertOpens(SplashActivity.class, started(reg));
        assertEquals("new@example.com", new UserDao().getUser().getEmail());
        // Registration also saves the phone under "username" and then opens the splash.
        assertEquals(phone, ShareUtil.getString("username", ""));
    }

    @Test
    public void registrationChecksStopAtTheFirstBadField() {
        RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
        set(reg, R.id.phoneno, "12345");
        // Each step fixes the field the previous toast complained about and expects the next
        // complaint. The order is email, phone, password, confirmation, code, and finally
        // toast_badvercode for the code given.
        Object[][] steps = {
                {R.id.email, "not-an-email", R.string.toast_email},
                {R.id.email, "a@example.com", R.string.toast_unphone},
                {R.id.phoneno, "13912345678", R.string.toast_pwd},
                {R.id.password, "abcdef", R.string.toast_pwdnos},
                {R.id.pwd_again, "abcdef", R.string.toast_vercode},
                {R.id.vercode, "123456", R.string.toast_badvercode}};
        for (Object[] s : steps) {
            set(reg, (Integer) s[0], (String) s[1]);
            click(reg, R.id.btn_regist);
            assertEquals(reg.getString((Integer) s[2]), ShadowToast.getTextOfLatestToast());
        }
        // No step reaches the point where another activity is started.
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void loginStoresTheUserAndWrongPasswordShowsTheMessage() throws Exception {
        LoginActivity bad = login(DEMO, "wrong-pass");
        // A wrong password shows the server's message in an alert and starts nothing.
        assertEquals("手机号或密码错误", alertMessage());
        assertNull(shadowOf(bad).getNextStartedActivity());

        LoginActivity ok = login(DEMO, "123456");
        assertOpens(SplashActivity.class, started(ok));
        assertEquals(DEMO, ShareUtil.getString("phoneno", ""));
        // A good login stores the phone, uid 1 and virtualbank 200 in ShareUtil, saves the user
        // and opens the splash.
        assertEquals(1, ShareUtil.getInt("uid", 0));
        assertEquals(200L, ShareUtil.getLong("virtualbank", 0));
        assertEquals(DEMO, new UserDao().getUser().getPhoneno());
    }

    @Test
    public void accountBoundToAnotherDeviceIsRefused() throws Exception {
        // the demo account logs in first from another device, which binds it there
        assertNotNull(NetUtil.post(ConstantNetUtil.URL_LOGIN, Map.of("machinecode", "another-device",
                "username", DEMO, "password", Md5Secret.md5Use("123456"))));

        LoginActivity login = login(DEMO, "123456");
        // The refusal alert contains the word checked here, and no user is stored.
        assertTrue(alertMessage().contains("绑定"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new UserDao().getUser());
    }

    @Test
    public void splashLogsInAgainAndHomeOffersTheUpgrade() throws Exception {
        // Stored credentials, with install_init set to 1, let the splash log in again on its own.
        ShareUtil.setString("username", DEMO);
        ShareUtil.setString("pwd", Md5Secret.md5Use("123456"));
        ShareUtil.setInt("install_init", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = started(splash);
        assertOpens(HomeActivity.class, home);
        assertEquals(DEMO, new UserDao().getUser().getPhoneno());
        // The splash hands the upgrade check's result to HomeActivity as the upgrade_info extra.
        UpgradeInfo info = home.getParcelableExtra("upgrade_info");
        assertEquals("1.1", info.getVersionName());

        // HomeActivity shows the upgrade dialog at once, with a version and a description that
        // runs over more than one line.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.desc)).getText().toString().contains("\n"));
    }

    @Test
    public void refusedSplashLoginDeletesTheUserAndReturnsToLogin() throws Exception {
        // A stored user with a stale password hash: the splash's refused login deletes the user,
        // returns to LoginActivity and shows the error_login_error toast.
        new UserDao().save(new com.synoza.video.domain.User("a@b.cn", "n", DEMO, 0L, "2024-01-01", 1));
        ShareUtil.setString("username", DEMO);
        ShareUtil.setString("pwd", Md5Secret.md5Use("stale-password"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertOpens(LoginActivity.class, started(splash));
        assertNull(new UserDao().getUser());
        assertEquals(splash.getString(R.string.error_login_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashThatCannotReachTheServerSaysSoAndCloses() throws Exception {
        ShareUtil.setString("username", DEMO);
        ShareUtil.setString("pwd", Md5Secret.md5Use("123456"));
        System.setProperty("http.proxyPort", "1"); // the server can't be reached
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the network failing, the splash finishes itself after showing the error_net toast
        // and starts no other screen.
        waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeWelcomesTipsOnceOpensEntriesAndLeavesOnDoubleBack() throws Exception {
        // The welcome text includes the stored phoneno.
        ShareUtil.setString("phoneno", DEMO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(((TextView) home.findViewById(R.id.tv_welcome)).getText().toString().contains(DEMO));
        // On a first visit the only dialog shown is the tips dialog titled label_wxts.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(home.getString(R.string.label_wxts),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        // Only the even-indexed children are tapped as entries. Each one opens its target and
        // passes its label as home_func_name, in the order of the two arrays.
        LinearLayout funcs = home.findViewById(R.id.func_container);
        Class<?>[] targets = {OnlineBookActivity.class, MyVideoActivity.class, MyFreeLessonActivity.class,
                AccountActivity.class, NoticeActivity.class};
        int[] names = {R.string.homegrid1, R.string.homegrid2, R.string.homegrid5, R.string.homegrid3,
                R.string.homegrid4};
        for (int i = 0; i < targets.length; i++) {
            funcs.getChildAt(2 * i).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertOpens(targets[i], next);
            assertEquals(home.getString(names[i]), next.getStringExtra("home_func_name"));
        }
        click(home, R.id.btn_help);
        // The help button opens HelpActivity on help.html.
        assertShowsPage(HelpActivity.class, shadowOf(home).getNextStartedActivity(), "help.html");

        // The first back press only shows the home_back_tips toast, and the second one finishes
        // the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.home_back_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // A second HomeActivity adds no dialog, so the shown count stays at 1 and the tips appear
        // only once.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
