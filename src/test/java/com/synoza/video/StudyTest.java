/*
 * Robolectric tests that drive word study end to end, from importing line-per-word JSON files into
 * the word table through listing, studying, progress and server records, while direct calls to
 * getNextWord and dealLastWord pin down which queue supplies the next word. setUp clears the study
 * parameters and creates the media directory. book() writes a file, resolves it and saves the
 * matching WordBook row. set() then rewrites one word's queue, total, last time and upload flag,
 * so a test can place words in chosen states before it opens a screen. The Backend rule's imported
 * helpers confirm dialogs, click views, idle the looper and wait for results that arrive
 * asynchronously.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static com.synoza.video.service.StudyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.synoza.video.db.*;
import com.synoza.video.domain.*;
import com.synoza.video.download.JsonHelper;
import com.synoza.video.ui.*;
import com.synoza.video.utils.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Word study — import, my books, study, its menu, settings, progress, records; the queue rules. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * The rule's static helpers (alert, ok, click, idle, waitFor, login) are imported above and
     * used throughout.
     */
    @Rule public final Backend backend = new Backend();
    /**
     * Directory under external storage that receives imported files, word pictures and sounds.
     * Books are resolved from here, and the study screen finds w1.mp3 and 1a.jpg under this path.
     */
    private File media;
    private WordDao dao;

    @Before
    public void setUp() {
        resetTempParam(); // as SplashActivity does at each start
        // mkdirs must run before write() and the image writes, which create files directly inside
        // it; it simply returns false when the directory already exists.
        media = new File(Environment.getExternalStorageDirectory() + ConstantUtil.DIR_MEDIA);
        media.mkdirs();
        dao = new WordDao();
    }

    /**
     * Builds one JSON line for a word: f2 is the word text and is repeated in f12, and f6 gets a
     * gloss numbered by kid. f1 is fixed at "33", which the study test ties to the displayed text
     * size. f2 is inserted unescaped, so it must contain no quote or backslash.
     */
    private static String word(long kid, long bid, String f2) {
        return String.format("{\"kid\":%d,\"bid\":%d,\"f1\":\"33\",\"f2\":\"%s\",\"f3\":\"12\",\"f4\":\"\",\"f5\":\"\","
                + "\"f6\":\"释义%d\",\"f7\":\"\",\"f8\":\"\",\"f9\":\"\",\"f10\":\"\",\"f11\":\"\",\"f12\":\"%s\"}",
                kid, bid, f2, kid, f2);
    }

    private File write(String name, String... lines) throws Exception {
        // Lines are joined with newlines and no trailing newline, written as UTF-8, and replace
        // any file of the same name, so the same name can be resolved again.
        File f = new File(media, name);
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        return f;
    }

    /** Imports words kid.. of a book and saves the book, as the download does. */
    private WordBook book(long bid, long kid, int n) throws Exception {
        String[] lines = new String[n];
        // Kids run from kid to kid+n-1, each with the text "w" plus its kid; book(101, 1, 2) gives
        // w1 and w2.
        for (int i = 0; i < n; i++) lines[i] = word(kid + i, bid, "w" + (kid + i));
        // bookResolve returns 1 when the whole file was taken; the import test shows that it also
        // deletes the file.
        assertEquals(1, JsonHelper.bookResolve(write(bid + ".txt", lines)));
        // The title is "书" plus the bid, and the subject is the text the my-books screen shows; n
        // is passed along with them.
        WordBook b = new WordBook(bid, "书" + bid, "英语", 1, 1, n, "", "", "", "", 0);
        new WordBookDao().save(b);
        return b;
    }

    private void set(long kid, String queue, int total, long lasttime, int uploaded) {
        // The word must already exist: getWordById returns null for an unknown kid, as the import
        // test asserts for kid 3.
        Word w = dao.getWordById(kid);
        w.setQueue(queue); w.setTotal(total); w.setLasttime(lasttime); w.setUploaded(uploaded);
        dao.update(w);
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static String t(Object v, int id) {
        // An activity is searched through its decor view, and anything else is taken as a view
        // such as a list row. The id must name a TextView inside that tree.
        View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * First child of the view with id parent. Every screen opened with it holds exactly one book,
     * so this is that book's row.
     */
    private static View row(Activity a) { return ((ViewGroup) a.findViewById(R.id.parent)).getChildAt(0); }

    @Test
    public void importUnpacksACheckedZipAndUpdatesOrRollsBack() throws Exception {
        // The archive is placed under the download directory, with a single entry named after the
        // bid.
        File zip = new File(Environment.getExternalStorageDirectory() + ConstantUtil.DIR_DOWNLOAD + "101.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("101.txt"));
            out.write((word(1, 101, "apple") + "\n" + word(2, 101, "pear")).getBytes("UTF-8"));
        }
        // The app's SHA-1 must equal the JDK digest printed as 40 zero-padded lowercase hex
        // digits, so a hash with leading zero bytes still matches.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip.toPath()));
        assertEquals(String.format("%040x", new BigInteger(1, sha)), EncryptUtil.getSHA1(zip));
        ZipUtil.zipToFile(zip.getPath(), media.getPath());
        File txt = new File(media, "101.txt");
        assertEquals(1, JsonHelper.bookResolve(txt));
        // A resolved file is removed, so each later write() creates 101.txt afresh.
        assertFalse(txt.exists());
        set(1, QUEUE_OK, 3, 5L, 0);
        // a second import updates the content and keeps the progress
        assertEquals(1, JsonHelper.bookResolve(write("101.txt", word(1, 101, "apples"))));
        // Kid 2 came only from the first import and is still counted, so a re-import updates and
        // adds words but keeps those missing from the new file.
        assertEquals(2, dao.getCountByBid(101L));
        assertEquals("apples", dao.getWordById(1L).getF2());
        // The total of 3 stored by set() survives the content update.
        assertEquals(3, (int) dao.getWordById(1L).getTotal());
        // a bad line rolls the whole file back
        assertEquals(0, JsonHelper.bookResolve(write("101.txt", word(1, 101, "x"), word(3, 101, "y"), "{bad")));
        assertEquals("apples", dao.getWordById(1L).getF2());
        assertNull(dao.getWordById(3L));

        // Videos follow the same update rule: resolving kid 7 again replaces its title instead of
        // adding a row.
        assertEquals(1, JsonHelper.videoResolve(write("201.txt", "{\"kid\":7,\"bid\":201,\"f2\":\"第一课\",\"f4\":\"u\"}")));
        assertEquals(1, JsonHelper.videoResolve(write("201.txt", "{\"kid\":7,\"bid\":201,\"f2\":\"第二课\",\"f4\":\"u\"}")));
        assertEquals("第二课", new VideoDao().getVideoById(7L).getTitle());
    }

    @Test
    public void booksOrderByBidAndOneBidIsOneBook() {
        WordBook b101 = new WordBook(), b102 = new WordBook(), again = new WordBook();
        b101.setBid(101L);
        b102.setBid(102L);
        again.setBid(101L);
        // Books order by bid alone: 101 comes before 102, and two books with bid 101 compare as
        // equal.
        assertTrue(b101.compareTo(b102) < 0 && b102.compareTo(b101) > 0);
        assertEquals(0, b101.compareTo(again));
        // Because compareTo is 0 for equal bids, the TreeSet keeps one of the two 101 books and
        // holds 2 elements.
        assertEquals(2, new TreeSet<>(Arrays.asList(b102, b101, again)).size());
        WordBookDownload d = new WordBookDownload(), d2 = new WordBookDownload();
        d.bid = 101L;
        d2.bid = 101L;
        assertEquals(0, d.compareTo(d2));
    }

    @Test
    public void myBooksListsBooksOffersTheLastOneOrLeavesWhenEmpty() throws Exception {
        // With no book saved, the screen shows the empty-list dialog and finishes once it is
        // confirmed.
        Activity empty = Robolectric.buildActivity(MyBookActivity.class).setup().get();
        assertEquals(str(R.string.dialog_mybook_null), alert());
        ok();
        assertTrue(empty.isFinishing());

        // Word 2 gets a study state and a last time, and the stored last book makes the screen
        // offer to continue.
        book(101, 1, 2);
        set(2, QUEUE_WELL, 1, DateUtil.parse("2024-05-06 10:00:00").getTime(), 1);
        ShareUtil.setLong("study_last_book", 101);
        Activity a = Robolectric.buildActivity(MyBookActivity.class).setup().get();
        // The offer appends the book title in 《》 and a question mark to the continue text.
        assertEquals(str(R.string.dialog_mybook_continue) + "《书101》?", alert());
        assertEquals("英语", t(a, R.id.tv_subject));
        assertEquals("书101", t(row(a), R.id.title));
        // The row shows only the date part of the word's last study time.
        assertEquals("2024-05-06", t(row(a), R.id.datetime));
        // The count text takes the book's 2 words and 1, matching the single word that set() moved
        // into a queue.
        assertEquals(String.format(str(R.string.text_desc_mybook), 2, 1), t(row(a), R.id.count));
        ok();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StudyBookActivity.class.getName(), next.getComponent().getClassName());
        // Confirming the offer starts study with kid 1, the word still untouched, since kid 2 is
        // already in the well queue.
        assertEquals(1L, (long) next.<Word>getParcelableExtra("next_word").getKid());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the mode the start draws with: decodeFile needs java.io opened
    public void studyShowsAWordAndFilesTheAnswer() throws Exception {
        book(101, 1, 2);
        // Blank 40x20 JPEGs named by kid plus a and b give word 1 two pictures; word 2 has none.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, 1), "jpg", new File(media, "1a.jpg"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, 1), "jpg", new File(media, "1b.jpg"));
        Activity list = Robolectric.buildActivity(MyBookActivity.class).setup().get();
        // Clicking the row stores the book as the last one and starts study, whose intent is
        // replayed below.
        click(row(list));
        assertEquals(101L, ShareUtil.getLong("study_last_book", -1));
        Activity a = Robolectric.buildActivity(StudyBookActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        TextView t1 = a.findViewById(R.id.text1);
        assertEquals("w1", t1.getText().toString());
        assertEquals(32 * a.getResources().getDisplayMetrics().scaledDensity, t1.getTextSize(), 0.01); // F1 "33"
        assertEquals(View.INVISIBLE, a.findViewById(R.id.text2).getVisibility()); // phonetic off
        assertEquals(View.GONE, a.findViewById(R.id.text3).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.imageView_a)).getDrawable());

        String mp3 = media.getPath() + "/w1.mp3";
        // The shadow player needs media info for the path, here a 500 ms clip, before it can play
        // it; the path is the word text plus .mp3 under media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player that the voice button creates, so its state can be
        // checked after the click.
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
        click(a.findViewById(R.id.btn_voice));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // Show reveals the meaning line, and answer button 4 then brings up the next panel.
        click(a.findViewById(R.id.btn_show));
        assertEquals(View.VISIBLE, a.findViewById(R.id.text3).getVisibility());
        click(a.findViewById(R.id.btn4));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_next).getVisibility());
        long before = System.currentTimeMillis();
        // Next files the answer: word 1 moves to the studying queue with total 1, uploaded 1 and
        // the current time, and w2 is shown.
        click(a.findViewById(R.id.btn_next));
        Word w = dao.getWordById(1L);
        assertEquals(QUEUE_STUDYING, w.getQueue());
        assertEquals(1, (int) w.getTotal());
        assertEquals(1, (int) w.getUploaded());
        assertTrue(w.getLasttime() >= before);
        assertEquals("w2", t1.getText().toString());
        // w2 has no pictures: w1's are not left beside it
        for (int picture : new int[] {R.id.imageView_a, R.id.imageView_b}) {
            // Each picture view keeps a BitmapDrawable whose bitmap is null rather than losing its
            // drawable, which the cast relies on.
            assertNull(((BitmapDrawable) ((ImageView) a.findViewById(picture)).getDrawable()).getBitmap());
        }

        click(a.findViewById(R.id.btn_show));
        // Answer 1 files w2 in the well queue. With both words filed, the next step shows the
        // no-word toast instead of a word.
        click(a.findViewById(R.id.btn1));
        click(a.findViewById(R.id.btn_next));
        assertEquals(QUEUE_WELL, dao.getWordById(2L).getQueue());
        assertEquals(str(R.string.toast_noword), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studyMenuOpensSettingsBrightnessAndSwitches() throws Exception {
        // The current book is set directly because this test opens study without the list screen,
        // and getNextWord reads it.
        CacheUtil.currentStudyBook = book(101, 1, 1);
        Intent in = new Intent().putExtra("next_word", getNextWord());
        Activity a = Robolectric.buildActivity(StudyBookActivity.class, in).setup().get();
        ListView[] menu = new ListView[1];
        // Each opening clicks the menu button and takes the menu list from the newest popup, since
        // every click creates a new one.
        Runnable open = () -> {
            click(a.findViewById(R.id.btn_right));
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(p.isShowing());
            menu[0] = p.getContentView().findViewById(R.id.listview);
        };
        open.run();
        // With study type 1 the menu holds three items: settings, brightness and switches.
        assertEquals(3, menu[0].getAdapter().getCount());
        menu[0].performItemClick(null, 0, 0);
        assertEquals(StudySetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        open.run();
        menu[0].performItemClick(null, 1, 1);
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // After this, no activity resolves the display settings intent, so the same item falls
        // back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without that screen
        open.run();
        menu[0].performItemClick(null, 1, 1);
        assertEquals(str(R.string.study_light_change_no), ShadowToast.getTextOfLatestToast());

        open.run();
        // The switches dialog has two rows; the second toggles study_show_phonetic between 1 and 0
        // on each click.
        menu[0].performItemClick(null, 2, 2);
        ViewGroup checks = ShadowDialog.getLatestDialog().findViewById(R.id.check_container);
        assertEquals(2, checks.getChildCount());
        click(checks.getChildAt(1).findViewById(R.id.btn_kaiguan));
        assertEquals(1, ShareUtil.getInt("study_show_phonetic", 0));
        click(checks.getChildAt(1).findViewById(R.id.btn_kaiguan));
        assertEquals(0, ShareUtil.getInt("study_show_phonetic", 0));
        CacheUtil.currentStudyBook.setStudytype(2); // no switches for other study types
        click(Robolectric.buildActivity(StudyBookActivity.class, in).setup().get().findViewById(R.id.btn_right));
        // The rebuilt screen's menu has only two items once the switches are dropped.
        assertEquals(2, ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void settingsShowAndStoreTheChoices() throws Exception {
        PreferenceActivity a = Robolectric.buildActivity(StudySetActivity.class).setup().get();
        // Idling lets posted work run, after which the summaries show the stored values or their
        // defaults.
        idle();
        // The defaults 6 and 600 are shown as 6个 and 10分钟, so the interval is stored in seconds.
        assertEquals("6个", a.findPreference("set1").getSummary().toString());
        assertEquals("10分钟", a.findPreference("set2").getSummary().toString());
        a.getListView().performItemClick(null, 0, 0);
        idle();
        // Choosing item 2 of the count list stores 10 and updates the summary at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(10, ShareUtil.getInt(COUNT_NEW, 6));
        assertEquals("10个", a.findPreference("set1").getSummary().toString());
        a.getListView().performItemClick(null, 1, 1);
        idle();
        // Item 0 of the interval list stores 60, one minute in the same units.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(60, ShareUtil.getInt(TIME_INTERVAL, 600));
    }

    @Test
    public void progressListsBooksAndDetailCounts() throws Exception {
        // Three words are given the ok, well and studying queues, with totals 2, 5 and 0.
        book(101, 1, 3);
        set(1, QUEUE_OK, 2, 1000L, 0);
        set(2, QUEUE_WELL, 5, 2000L, 0);
        set(3, QUEUE_STUDYING, 0, 3000L, 0);
        Activity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The description takes the 3 words and 2, and the bar's progress is also 2.
        assertEquals(String.format(str(R.string.text_desc_schedule), 3, 2), t(row(a), R.id.desc));
        assertEquals(2, ((ProgressBar) row(a).findViewById(R.id.process)).getProgress());
        click(row(a));
        ViewGroup rows = Robolectric.buildActivity(ScheduleDetailActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get().findViewById(R.id.sort_list_layout);
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            // Only RelativeLayout children are title and content rows; other children of the
            // layout are skipped.
            if (r instanceof RelativeLayout) shown.put(t(r, R.id.title), t(r, R.id.content));
        }
        int[] titles = {R.string.detail_zsd, R.string.detail_yxxcs, R.string.detail_yxgzsd, R.string.detail_wxdzsd,
                R.string.detail_hsxdzsd, R.string.detail_sxdzsd, R.string.detail_bqddzsd, R.string.detail_bhdzsd,
                R.string.detail_13, R.string.detail_48, R.string.detail_9};
        // 3个 is every word, 7次 is the sum of the totals 2+5+0, and the other counts follow from
        // one word in each of the three queues.
        String[] counts = {"3个", "7次", "2个", "0个", "1个", "1个", "0个", "1个", "1个", "1个", "0个"};
        for (int i = 0; i < titles.length; i++) assertEquals(counts[i], shown.get(str(titles[i])));
    }

    private static void confirm(Activity a, int button, int success) throws InterruptedException {
        // Confirms the dialog that the button raises, then polls until the success message shows,
        // because the server call completes asynchronously.
        click(a.findViewById(button));
        ok();
        waitFor(() -> str(success).equals(alert()));
    }

    @Test
    public void recordsUploadClearAndResume() throws Exception {
        // With no book saved, upload stops at the no-book dialog before contacting the server.
        Activity none = Robolectric.buildActivity(RecordActivity.class).setup().get();
        click(none.findViewById(R.id.btn_upload));
        assertEquals(str(R.string.dialog_record_nobook), alert());

        assertTrue(login(DeviceUtil.getImei()).contains("success")); // the demo account signs in on this device
        book(101, 1, 2);
        book(102, 3, 1); // nothing uploaded for it: retrievelogs answers "-4"
        long time = DateUtil.parse("2024-05-06 10:00:00").getTime();
        set(1, QUEUE_OK, 2, time, 1);

        Activity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Upload sends the word flagged uploaded 1, after which no word is left to upload.
        confirm(a, R.id.btn_upload, R.string.dialog_record_shangchuan_success);
        assertFalse(dao.getUploadWords());
        // Clearing resets the local study state of book 101, so no word of it counts as studied.
        confirm(a, R.id.btn_clear, R.string.dialog_record_qingchu_success);
        assertEquals(0, dao.getHasStudy(101L));
        // Resume restores word 1's queue, total and last time from what the server received.
        confirm(a, R.id.btn_resume, R.string.dialog_record_huifu_success);
        Word w = dao.getWordById(1L);
        assertEquals(QUEUE_OK, w.getQueue());
        assertEquals(2, (int) w.getTotal());
        assertEquals(time, (long) w.getLasttime());
    }

    @Test
    public void queuesRotateByQuotaAndWordsComeDueByInterval() throws Exception {
        // The quota of 2 new words bounds how many new words are served before due reviews take
        // over.
        ShareUtil.setInt(COUNT_NEW, 2);
        CacheUtil.currentStudyBook = book(101, 1, 5);
        long now = System.currentTimeMillis();
        set(4, QUEUE_STUDYING, 1, now - 11 * 60000, 0); // due after 1 x 10 min
        set(5, QUEUE_OK, 1, now - 60 * 60000, 0);       // due after 30 x 10 min
        // New words come first while the quota lasts, starting at the lowest kid.
        Word w1 = getNextWord();
        assertEquals(1L, (long) w1.getKid());
        dealLastWord(w1, 4);
        Word w2 = getNextWord();
        assertEquals(2L, (long) w2.getKid());
        // Answer 2 moves a word straight to the ok queue.
        dealLastWord(w2, 2);
        assertEquals(QUEUE_OK, dao.getWordById(2L).getQueue());
        Word w4 = getNextWord(); // the new words' quota is used up: the due studying word
        assertEquals(4L, (long) w4.getKid());
        long before = System.currentTimeMillis();
        // Answer 1 on a studying word adds one well and sets its last time about one interval,
        // 600000 ms, ahead.
        dealLastWord(w4, 1);
        Word well = dao.getWordById(4L);
        assertEquals(1, (int) well.getWells());
        // The range brackets that shift with the clock readings taken before and after the call.
        assertTrue(well.getLasttime() >= before + 600000 && well.getLasttime() <= System.currentTimeMillis() + 600000);
        Word w3 = getNextWord(); // nothing else is due: back to the new words
        assertEquals(3L, (long) w3.getKid());
        dealLastWord(w3, 3);
        // Answer 3 files the word as uncertain.
        assertEquals(QUEUE_UNCERTAIN, dao.getWordById(3L).getQueue());
        // Every word is now filed with a future or recent time, or is not yet due, so getNextWord
        // returns null.
        assertNull(getNextWord());
    }
}
