/*
 * Robolectric tests of the paid courses, the lesson list, the video player and the free lessons,
 * running against the Backend rule's server. setUp signs in as uid 1 on wifi; network() swaps the
 * active connection to test the mobile-data prompt and the no-network toast. Screens load their
 * lists off the main thread, so await() polls a getter while idling the looper until it returns
 * non-null. The last played lesson is kept as "bid,kid" in study_last_video, and each list screen
 * offers it again on its next opening. The player tests drive the shadow video view's prepared and
 * error callbacks to check controls, seeking, progress polling and the failure dialog.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.example.playersdk.CCPlayer;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.Video;
import com.synoza.video.ui.*;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** My courses, the lesson list, the player and the free lessons, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private static final String MEDIA = "http://api.course.example/media/";
    @Rule public final Backend backend = new Backend();

    @Before
    public void setUp() {
        ShareUtil.setInt("uid", 1); // the demo account, which has paid for course 301
        // Wifi is the default so playing starts without the mobile-data prompt.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the device reports no connection.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static <T> T await(Callable<T> c) throws Exception {
        T t = null;
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling the looper between
        // calls so posted callbacks run.
        for (int i = 0; i < 250 && (t = c.call()) == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull(t);
        return t;
    }

    /** The showing dialog once the progress dialog is gone, else null. */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; a dismissed dialog
        // also counts as none.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    private static void click(AlertDialog d, int which) {
        Backend.click(d.getButton(which));
    }

    private static <A extends Activity> A start(Class<A> c, Intent i) {
        // Every screen is given the home_func_name title extra.
        return Robolectric.buildActivity(c, i.putExtra("home_func_name", "标题")).setup().get();
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started, which the tests use to prove that a choice led nowhere.
        return i == null ? null : i.getComponent().getClassName();
    }

    private static String msg(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static SingleContentBean course301() {
        // Course 301 as the lesson and player screens receive it in book_info.
        return new SingleContentBean("301", "四级听力精讲", 3, 1, "99", "120", "", 1, 3);
    }

    /** The play button of row i. */
    private static View play(ListView lv, int i) {
        // Builds row i afresh, with no view to reuse, and returns its play button with its click
        // handler attached.
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.play);
    }

    @Test
    public void myCoursesListsPaidCoursesByTypenameAndOffersTheLastOne() throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("uid", "1");
        p.put("bid", "302"); // buy a second course, of another typename
        // Orders course 302 through the order endpoint and pays for it, so uid 1 owns two courses.
        String order = new JSONObject(new String(NetUtil.post(ConstantNetUtil.ORDERID, p), "UTF-8"))
                .getJSONObject("data").getString("orderid");
        assertTrue(backend.server.payOrder(order));
        // The last-lesson record points at course 302, lesson 3021.
        ShareUtil.setString("study_last_video", "302,3021");

        MyVideoActivity a = start(MyVideoActivity.class, new Intent());
        AlertDialog d = await(VideoTest::alert);
        LinearLayout container = a.findViewById(R.id.container);
        // One group per typename, in the order asserted here.
        assertEquals(2, container.getChildCount());
        assertEquals("考研英语", ((TextView) container.getChildAt(0).findViewById(R.id.tv_subject)).getText());
        assertEquals("英语四级", ((TextView) container.getChildAt(1).findViewById(R.id.tv_subject)).getText());
        TextView count = container.getChildAt(1).findViewById(R.id.count);
        assertEquals(a.getString(R.string.text_video_count, 3), count.getText());
        // The offer names the recorded course by title, so the record is matched against the
        // loaded list.
        assertTrue(msg(d).contains("《考研阅读强化》"));
        // Declining the offer starts nothing.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertNull(next(a));

        ((View) count.getParent()).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(StudyVideoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("301", ((SingleContentBean) i.getSerializableExtra("book_info")).getBid());
    }

    @Test
    public void noPaidCourseSendsToTheShop() throws Exception {
        // Uid 99 owns no course.
        ShareUtil.setInt("uid", 99);
        ShareUtil.setString("study_last_video", "301,3011"); // a record of a course not in the list is not offered
        MyVideoActivity a = start(MyVideoActivity.class, new Intent());
        AlertDialog d = await(VideoTest::alert);
        assertEquals(a.getString(R.string.dialog_havebug_null), msg(d));
        // Accepting sends the user to the shop with its title and closes this screen.
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineBookActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("购买下载课程", i.getStringExtra("home_func_name"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lessonListPlaysOnWifiAndOffersTheLastLessonAgain() throws Exception {
        Intent in = new Intent().putExtra("book_info", course301());
        StudyVideoActivity a = start(StudyVideoActivity.class, in);
        ListView lv = a.findViewById(R.id.listview);
        // The adapter is set only after the lessons load, so the test waits for it.
        await(() -> lv.getAdapter());
        assertEquals(3, lv.getAdapter().getCount());
        // On wifi, play starts the player at once with the lesson's URL and records "301,3012" as
        // the last lesson.
        play(lv, 1).performClick();
        Video v = shadowOf(a).getNextStartedActivity().getParcelableExtra("video_info");
        assertEquals(MEDIA + "cet4-listening-2.mp4", v.getUrl());
        assertEquals("301,3012", ShareUtil.getString("study_last_video", ""));

        // A fresh screen finds the record and offers the lesson by its title.
        StudyVideoActivity again = start(StudyVideoActivity.class, in);
        AlertDialog d = await(VideoTest::alert);
        assertTrue(msg(d).contains("《第二讲 长对话》"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(CCPlayerActivity.class.getName(), next(again));
    }

    @Test
    public void playAsksFirstOnMobileDataAndToastsWithoutNetwork() throws Exception {
        StudyVideoActivity a = start(StudyVideoActivity.class, new Intent().putExtra("book_info", course301()));
        ListView lv = a.findViewById(R.id.listview);
        await(() -> lv.getAdapter());

        // With no network, play only toasts and starts nothing.
        network(-1);
        play(lv, 0).performClick();
        assertEquals("您的手机暂无网络，无法播放。", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));

        // On mobile data, play first asks in a dialog that names the lesson, and the player starts
        // only after confirming.
        network(ConnectivityManager.TYPE_MOBILE);
        play(lv, 0).performClick();
        AlertDialog d = alert();
        assertTrue(msg(d).contains("'第一讲 短对话'"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(CCPlayerActivity.class.getName(), next(a));
    }

    private static ActivityController<CCPlayerActivity> player() {
        // The player receives the course and lesson 3011 with its URL.
        Intent in = new Intent().putExtra("book_info", course301()).putExtra("video_info",
                new Video(3011L, 301L, "第一讲 短对话", MEDIA + "cet4-listening-1.mp4"));
        return Robolectric.buildActivity(CCPlayerActivity.class, in).setup();
    }

    @Test
    public void playerShowsLoadingThenControlsThatPlaySeekAndToggle() throws Exception {
        ActivityController<CCPlayerActivity> screen = player();
        CCPlayerActivity a = screen.get();
        CCPlayer vv = a.findViewById(R.id.videoview);
        ShadowVideoView sv = shadowOf(vv);
        View control = a.findViewById(R.id.control), loading = a.findViewById(R.id.loading);
        ImageButton playBtn = a.findViewById(R.id.video_play_btn);
        assertEquals(MEDIA + "cet4-listening-1.mp4", sv.getVideoURIString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, control.getVisibility());

        // The duration of 120000 ms is shown as 00:02:00 once the video is prepared.
        sv.setDuration(120000);
        // Preparing swaps the loading view for the controls, and the button shows the pause icon
        // while playing.
        sv.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals("00:02:00", ((TextView) a.findViewById(R.id.video_duration)).getText());
        assertEquals(R.drawable.pause, shadowOf(playBtn.getDrawable()).getCreatedFromResId());

        // Each press toggles pause and start and swaps the icon.
        playBtn.performClick();
        assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
        assertEquals(R.drawable.play, shadowOf(playBtn.getDrawable()).getCreatedFromResId());
        playBtn.performClick();
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());

        // Two forward steps and one back step leave the position at 15000 ms.
        a.findViewById(R.id.video_gostep_btn).performClick();
        a.findViewById(R.id.video_gostep_btn).performClick();
        a.findViewById(R.id.video_back_btn).performClick();
        assertEquals(15000, vv.getCurrentPosition());
        // Idling runs the progress polling; 15000 of 120000 ms is one eighth, shown as 125 on the
        // bar.
        idle();
        assertEquals(125, ((SeekBar) a.findViewById(R.id.process)).getProgress());
        assertEquals("00:00:15", ((TextView) a.findViewById(R.id.video_hasplayed_time)).getText());

        // Touching the video hides the visible controls.
        vv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, control.getVisibility());

        // leaving the screen stops the progress polling
        screen.pause().stop().destroy();
        // After destroy the position moves to 30000, yet a second of idling leaves the old time,
        // so polling has stopped.
        vv.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:15", ((TextView) a.findViewById(R.id.video_hasplayed_time)).getText());
    }

    @Test
    public void playerErrorShowsTheFailureDialogThatClosesTheScreen() {
        CCPlayerActivity a = player().get();
        // An error hides the loading view and shows the failure dialog, whose button closes the
        // screen.
        shadowOf((CCPlayer) a.findViewById(R.id.videoview)).getOnErrorListener().onError(null, 1, 0);
        AlertDialog d = alert();
        assertEquals("视频播放失败，请稍候重试", msg(d));
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void freeLessonsPlayAsFreeAndOfferTheLastOne() throws Exception {
        // Two free lessons load; playing one passes a course marked ccfree 1 along with the
        // lesson.
        MyFreeLessonActivity a = start(MyFreeLessonActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.lv_freelesson);
        await(() -> lv.getAdapter());
        assertEquals(2, lv.getAdapter().getCount());
        play(lv, 1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(1, ((SingleContentBean) i.getSerializableExtra("book_info")).getCcfree());
        assertEquals("公开课：英语学习方法", ((Video) i.getParcelableExtra("video_info")).getTitle());

        // Reopening offers the lesson just played, and declining sets the record to an empty
        // string.
        start(MyFreeLessonActivity.class, new Intent());
        AlertDialog d = await(VideoTest::alert);
        assertTrue(msg(d).contains("《公开课：英语学习方法》"));
        click(d, DialogInterface.BUTTON_NEGATIVE); // declining clears the record
        assertEquals("", ShareUtil.getString("study_last_video", "x"));
    }

    @Test
    public void freeLessonsWithNothingLoadedSayItAndLeave() throws Exception {
        System.setProperty("http.proxyPort", "1"); // nothing answers
        MyFreeLessonActivity a = start(MyFreeLessonActivity.class, new Intent());
        AlertDialog d = await(VideoTest::alert);
        // When no lesson can be loaded, the screen reports that nothing is available and finishes
        // once this is confirmed.
        assertEquals(a.getString(R.string.dialog_download_null), msg(d));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
