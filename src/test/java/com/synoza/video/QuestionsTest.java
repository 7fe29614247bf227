/*
 * Drives the questions screen, its polling service and the boot receiver through Robolectric,
 * checking both the rows QuestionDao holds and the list QuestionsActivity shows. Helpers log the
 * device's account in or out on the server, type and send text, open the restore dialog, and read
 * an alert once any progress dialog has given way to it. Each test seeds the DAO or the server
 * before opening the activity, because the list is built from stored rows during setup. The
 * polling test takes the service's timer task by reflection and runs it on plain threads, so its
 * ticks happen without waiting for the timer.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.synoza.video.db.QuestionDao;
import com.synoza.video.domain.Question;
import com.synoza.video.service.BootBroadcastReceiver;
import com.synoza.video.service.QuestionService;
import com.synoza.video.ui.QuestionsActivity;
import com.synoza.video.utils.*;
import com.synoza.video.view.KeyboardListenRelativeLayout;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/** Questions and answers, the polling service and the boot receiver, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    /**
     * The answer content that the restore and polling tests expect the server to hand back for a
     * posted question, compared against both the stored record and the shown row.
     */
    private static final String TEACHER = "老师已收到你的问题，建议先复习本章内容，有疑问可以继续提问。";
    /**
     * The rule wraps every test, and through the static import Backend also supplies the waitFor,
     * click and idle helpers used here.
     */
    @Rule public final Backend backend = new Backend();
    private QuestionDao dao;

    @Before
    public void setUp() {
        // JUnit runs @Before inside the rule, so the DAO is fetched within whatever the Backend
        // rule has set up for this test.
        dao = QuestionDao.getInstance();
    }

    /**
     * Builds a form that always carries this device's machinecode, followed by the name/value
     * pairs in kv. The body must contain "success", so a refused call fails the test at once. For
     * example, post(url, "content", "x") sends two fields, machinecode and content.
     */
    private static void post(String url, String... kv) {
        Map<String, String> p = new HashMap<>();
        p.put("machinecode", DeviceUtil.getImei());
        // kv is read in pairs, so an odd length would throw at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        assertTrue(new String(NetUtil.post(url, p)).contains("success"));
    }

    /** Logs the demo account in on this device (binds its machinecode) or unbinds it. */
    private static void account(String url) {
        // The password goes out as its Md5Secret hash, the same form the login screen would send.
        post(url, "username", "13800138000", "password", Md5Secret.md5Use("123456"));
    }

    /**
     * ProgressDialog is itself an AlertDialog, so the wait skips a spinner that is still showing.
     * The alert is dismissed before its message is returned, so a later call cannot pick up the
     * same dialog. A dialog must already have been triggered: with none shown, the latest dialog
     * is null, which passes the instanceof check straight away.
     */
    private static String alert() throws InterruptedException {
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Builds a fresh view for the position and reads its content text. Position 0 is the load-more
     * header, so stored records start at position 1.
     */
    private static String row(ListView lv, int pos) {
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.content)).getText().toString();
    }

    private static QuestionsActivity open() {
        // setup() runs the lifecycle through resume, so the list is filled before the test looks
        // at it.
        return Robolectric.buildActivity(QuestionsActivity.class).setup().get();
    }

    private List<Question> stored() {
        // Records come back newest first, so get(0) is always the latest one saved.
        return dao.getQuestions(0, 100);
    }

    private void send(QuestionsActivity q, String text) {
        ((TextView) q.findViewById(R.id.content)).setText(text);
        // The click handler reads the content field, so the text has to be set before the click.
        click(q.findViewById(R.id.btn_send));
    }

    /** Opens dialog_resume, picks the date (none when null) and presses btn_resume; returns the dialog. */
    private static Dialog resume(QuestionsActivity q, Calendar date) {
        // btn_right opens dialog_resume, which is then the latest dialog.
        click(q.findViewById(R.id.btn_right));
        Dialog d = ShadowDialog.getLatestDialog();
        if (date != null) {
            click(d.findViewById(R.id.btn_start_date));
            // The start-date button opens a DatePickerDialog, which now replaces the resume dialog
            // as the latest dialog.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
            // The confirmed date appears in start_date, formatted by DateUtil.format2.
            assertEquals(DateUtil.format2(date.getTime()), ((TextView) d.findViewById(R.id.start_date)).getText().toString());
        }
        click(d.findViewById(R.id.btn_resume));
        return d;
    }

    @Test
    public void askPostsStoresAndShowsTheQuestionEmptySendsNothingRefusalAlerts() throws Exception {
        // Type 0 is the user's own question and type 1 a reply, so the list shows one row for each
        // plus the header, which gives a count of 3.
        dao.save(new Question(0L, 0, "旧问题", 1, 1000L));
        dao.save(new Question(0L, 1, "旧答复", 1, 2000L));
        account(ConstantNetUtil.URL_LOGIN);
        QuestionsActivity q = open();
        ListView lv = q.findViewById(R.id.listview);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("旧问题", row(lv, 1));
        View teacher = lv.getAdapter().getView(2, null, lv).findViewById(R.id.picture);
        // The type-1 row at position 2 is drawn with the ic_chat_js picture.
        assertEquals(R.drawable.ic_chat_js, shadowOf(teacher.getBackground()).getCreatedFromResId());

        // Empty text opens no dialog and stores nothing, so the DAO still holds the two seeded
        // records.
        send(q, "");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, stored().size());

        send(q, "单词怎么背");
        // The post runs off the main thread, so the test polls until the fourth row (header plus
        // three records) appears.
        waitFor(() -> lv.getAdapter().getCount() == 4);
        Question mine = stored().get(0);
        assertEquals("单词怎么背0", mine.getContent() + mine.getType());
        // The stored time is a whole number of seconds and falls within the last nine seconds.
        assertTrue(mine.getDatetime() % 1000 == 0 && mine.getDatetime() > System.currentTimeMillis() - 9000);
        assertEquals("单词怎么背", row(lv, 3));
        assertEquals("", ((TextView) q.findViewById(R.id.content)).getText().toString());

        // Once the device is unbound the server refuses the question: the alert shows
        // progress_submit_fail and the store stays at 2 seeded plus 1 sent.
        account(ConstantNetUtil.URL_UNBIND);
        send(q, "视频打不开");
        assertEquals(q.getString(R.string.progress_submit_fail), alert());
        assertEquals(3, stored().size());
    }

    @Test
    public void loadMoreAddsOlderRecordsAboveAndLongPressDeletes() throws Exception {
        // Eight records that alternate between type 0 and type 1, with times from 1000 to 8000 ms.
        // The screen first shows the six newest, records 2 to 7, oldest at the top, which with the
        // header gives 7 rows.
        for (int i = 0; i < 8; i++) dao.save(new Question(0L, i % 2, "问题" + i, 1, 1000L * (i + 1)));
        QuestionsActivity q = open();
        ListView lv = q.findViewById(R.id.listview);
        ListAdapter a = lv.getAdapter();
        View header = a.getView(0, null, lv);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(7, a.getCount());
        assertEquals("问题2", row(lv, 1));
        assertEquals("问题7", row(lv, 6));

        // Loading adds the two remaining older records above the others, at positions 1 and 2.
        click(header.findViewById(R.id.btn_load));
        assertEquals(9, a.getCount());
        assertEquals("问题0", row(lv, 1));
        assertEquals("问题1", row(lv, 2));
        // A second load finds nothing older and only shows the toast_load_zero toast.
        click(header.findViewById(R.id.btn_load));
        assertEquals(q.getString(R.string.toast_load_zero), ShadowToast.getTextOfLatestToast());

        // The listener is called directly with position 1, and idle() lets the confirmation dialog
        // show. Confirming removes the record from the adapter and from the DAO.
        lv.getOnItemLongClickListener().onItemLongClick(lv, a.getView(1, null, lv), 1, 0);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("问题0"));
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(8, a.getCount());
        assertEquals("问题1", row(lv, 1));
        assertEquals(7, stored().size());
    }

    @Test
    public void restoreStoresWhatIsMissingReloadsAndNeverDoubles() throws Exception {
        // The question goes straight to the server, so nothing is stored on the device and the
        // list holds only the header.
        account(ConstantNetUtil.URL_LOGIN);
        post(ConstantNetUtil.URL_QUESTION_NEW, "content", "怎么复习");
        QuestionsActivity q = open();
        ListView lv = q.findViewById(R.id.listview);
        assertEquals(1, lv.getAdapter().getCount());

        // A successful restore closes the dialog and reports two records, the question and the
        // server's answer, in time order. The answer is the newest stored record.
        Dialog d = resume(q, Calendar.getInstance());
        assertFalse(d.isShowing());
        assertEquals("共恢复2条记录", alert());
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("怎么复习", row(lv, 1));
        assertEquals(TEACHER, row(lv, 2));
        assertEquals(1, stored().get(0).getType());

        // Restoring the same day again skips records that are already stored, so the count is 0
        // and the store keeps 2.
        resume(q, Calendar.getInstance());
        assertEquals("共恢复0条记录", alert());
        assertEquals(2, stored().size());
    }

    @Test
    public void restoreRefusesNoDateAndADateAfterToday() throws Exception {
        QuestionsActivity q = open();
        String error = q.getString(R.string.progress_choose_date_error);
        // With no date picked the error alert shows. The dialog is dismissed afterwards so that
        // the next resume() opens a fresh one.
        Dialog d = resume(q, null);
        assertEquals(error, alert());
        d.dismiss();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        d = resume(q, tomorrow);
        assertEquals(error, alert());
        // A date after today is refused with the same error, and the dialog stays open.
        assertTrue(d.isShowing());
    }

    @Test
    public void bootStartsTheServiceWhosePollStoresNotifiesAndHandsOnAnswers() throws Exception {
        account(ConstantNetUtil.URL_LOGIN);
        QuestionsActivity q = open();
        send(q, "这一章怎么学");
        // Sending is asynchronous, so the test waits for the question to be stored before the
        // first poll.
        waitFor(() -> stored().size() == 1);
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the boot action, and it starts QuestionService. The
        // started intent is then used to build the service.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QuestionService.class.getName(), started.getComponent().getClassName());
        ServiceController<QuestionService> service =
                Robolectric.buildService(QuestionService.class, started).create().startCommand(0, 1);
        // The field is private, so reflection is used to reach the task the service schedules.
        Field f = QuestionService.class.getDeclaredField("timerTask");
        f.setAccessible(true);
        TimerTask tick = (TimerTask) f.get(service.get()); // what the one-minute timer runs
        for (int i = 0; i < 2; i++) { // the second tick asks from the last answer's time: nothing new
            // Each tick runs on its own thread, and join() waits for it to finish, so the ticks
            // never overlap.
            Thread t = new Thread(tick);
            t.start();
            t.join();
        }
        service.destroy();
        // Draining the main looper delivers the UI updates the ticks posted before the list is
        // read.
        idle();
        assertEquals(2, stored().size());
        Question answer = stored().get(0);
        assertEquals(1, answer.getType());
        assertEquals(TEACHER, answer.getContent());
        // The poll records the time of the last answer under share_question_datetime, and later
        // ticks ask for answers after that time.
        assertEquals(answer.getDatetime(), ShareUtil.getLong("share_question_datetime", 0L));
        ListView lv = q.findViewById(R.id.listview);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(TEACHER, row(lv, 2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 opens QuestionsActivity when tapped.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(QuestionsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void listTouchIsConsumedWhileTheKeyboardShows() throws Exception {
        QuestionsActivity q = open();
        KeyboardListenRelativeLayout root = q.findViewById(R.id.mRelativeLayout);
        ListView lv = q.findViewById(R.id.listview);
        // The size comes from the layout pass done during setup, so a zero height would mean no
        // layout happened.
        int w = root.getWidth(), h = root.getHeight();
        assertTrue(h > 0);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        shadowOf(q).setCurrentFocus(q.findViewById(R.id.content)); // the user typing: the text has focus
        // Halving the height of the root layout is the signal the layout treats as the keyboard
        // opening.
        root.layout(0, 0, w, h / 2); // the soft keyboard shows
        // While the keyboard shows and the content field has focus, the touch is consumed and the
        // list is in TRANSCRIPT_MODE_NORMAL.
        assertTrue(shadowOf(lv).getOnTouchListener().onTouch(lv, down));
        assertEquals(ListView.TRANSCRIPT_MODE_NORMAL, lv.getTranscriptMode());
        root.layout(0, 0, w, h); // and hides
        // With the full height restored, the same touch passes through to the list.
        assertFalse(shadowOf(lv).getOnTouchListener().onTouch(lv, down));
    }
}
