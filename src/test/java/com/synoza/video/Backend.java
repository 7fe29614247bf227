/*
 * Shared JUnit support for the Robolectric tests. The rule runs a CourseBackend on a free port for
 * each test and routes the JVM's HTTP through it. Static helpers drain the main looper, wait for
 * asynchronous results, click dialog buttons, read alerts, and log the demo account in directly
 * through NetUtil. Tests import the statics and hold an instance as a @Rule.
 */
package com.synoza.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import backend.CourseBackend;

import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.NetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tests' shared support: the backend stand-in that the JVM's proxy points at, and helpers. */
public class Backend extends ExternalResource {
    public CourseBackend server;

    @Override
    protected void before() throws Exception {
        server = CourseBackend.start(0);
        // With http.proxyHost and http.proxyPort set, HttpURLConnection sends plain-HTTP requests
        // for any host to this server, so the app's URL constants need no change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    @Override
    protected void after() {
        server.stop();
        // Clearing the properties keeps a test that set an unreachable port from affecting the
        // next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void idle() {
        // Runs everything queued on the main looper, such as results posted back from background
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
        // round. The final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void ok() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The latest alert dialog's message, or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Logs the demo account in from the device with this machinecode; the server's answer. */
    static String login(String machinecode) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("machinecode", machinecode);
        p.put("username", "13800138000");
        // The password hash is always the demo one; only machinecode varies between calls.
        p.put("password", Md5Secret.md5Use("123456"));
        // NetUtil.post returns null on failure, so an unreachable server makes this throw instead
        // of returning text.
        return new String(NetUtil.post(ConstantNetUtil.URL_LOGIN, p));
    }
}
