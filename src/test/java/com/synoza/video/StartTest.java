/*
 * Checks start-up: the application object is GlobalApplication, its database helper and CacheUtil
 * fields are set, and CrashHandler is the default handler. The launcher activity is then opened
 * the way the system would open it. Further tests check the login form's first checks, forwarding
 * a stored user to the splash, and two helpers in com.synoza.video.Test, whose printed and logged
 * output is captured.
 */
package com.synoza.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.synoza.video.db.UserDao;
import com.synoza.video.domain.User;
import com.synoza.video.exception.CrashHandler;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.ui.LoginActivity;
import com.synoza.video.ui.SplashActivity;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.MyLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start: a fresh install opens the manifest's launcher activity, LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Resolves the package's launch intent and builds the activity it names. The cast throws if
     * the launcher is not LoginActivity.
     */
    static LoginActivity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.synoza.video");
        String name = launch.getComponent().getClassName();
        return (LoginActivity) Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class),
                launch).setup().get();
    }

    @Test
    public void freshInstallOpensLoginAndChecksTheForm() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        assertNotNull(GlobalApplication.mDBOpenHelper);
        assertNotNull(CacheUtil.phoneticFace);
        assertNotNull(CacheUtil.tnrFace);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        LoginActivity login = launch();
        EditText sid = login.findViewById(R.id.sid);
        EditText password = login.findViewById(R.id.password);
        assertNotNull(login.findViewById(R.id.btn_regist));

        // An empty phone field is refused with toast_sid before anything is sent.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.toast_sid), ShadowToast.getTextOfLatestToast());
        sid.setText("13800000000");
        // A well-formed phone with a five-character password is refused with toast_pwd, and no
        // activity starts.
        password.setText("12345");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.toast_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedUserGoesOnToSplash() throws Exception {
        // A stored user makes LoginActivity forward to SplashActivity and finish.
        new UserDao().save(new User("a@b.cn", "nick", "13800000000", 0L, "2024-01-01", 7));
        LoginActivity login = launch();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainTestCaseRunsInTheHost() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped out to capture what test() prints, and the finally block always
        // restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            new com.synoza.video.Test().test();
        } finally {
            System.setOut(out);
        }
        assertEquals("b518d4bb40ba4d4b1b0579e535f46eb8", printed.toString().trim()); // MD5 of "ywc123"

        // Writes aaa.zip containing the bytes of "abc" to external storage for deleteDatebase to
        // act on.
        Files.write(new File(Environment.getExternalStorageDirectory(), "aaa.zip").toPath(), "abc".getBytes());
        // deleteDatebase logs the file's SHA-1 through MyLogUtil only while logging is enabled, so
        // logging is turned on around the call and always off again afterwards.
        MyLogUtil.setLogEnable(true);
        try {
            new com.synoza.video.Test().deleteDatebase();
        } finally {
            MyLogUtil.setLogEnable(false);
        }
        assertEquals("sha1 = a9993e364706816aba3e25717850c26c9cd0d89d", // SHA-1 of "abc"
                ShadowLog.getLogsForTag(MyLogUtil.TAG).get(0).msg);
    }
}
