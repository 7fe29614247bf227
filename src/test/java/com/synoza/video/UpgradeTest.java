/*
 * Robolectric tests of the app update. Confirming the home screen's upgrade dialog starts
 * ApkUpgradeService, which enqueues the apk with DownloadManager; a completion broadcast for its
 * own id, once the file exists, opens the package installer and stops the service. startUpgrade
 * enqueues an unrelated download first, so the service's request is id 1 and id 0 serves as a
 * foreign completion. Other tests cover the service started without upgrade info, the splash
 * screen skipping the check while the service runs, and FileDownloader fetching a file in parts
 * with progress callbacks.
 */
package com.synoza.video;

import static com.synoza.video.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.synoza.video.domain.UpgradeInfo;
import com.synoza.video.download.FileDownloader;
import com.synoza.video.service.ApkUpgradeService;
import com.synoza.video.ui.HomeActivity;
import com.synoza.video.ui.SplashActivity;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.ShareUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The app update through DownloadManager, the file downloader and the xUtils download. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The file the Backend rule serves, fetched by both the service and FileDownloader.
     */
    private static final String APK = "http://api.course.example/files/app.apk";
    @Rule public final Backend backend = new Backend();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads what the server returns for a URL through the plain URL stack, giving the bytes a
     * finished download must hold.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private ServiceController<ApkUpgradeService> startUpgrade() {
        UpgradeInfo info = new UpgradeInfo();
        info.setVersionName("1.1");
        info.setUrl(APK);
        info.setContent("新功能##修复");
        ShareUtil.setInt("install_init", 1);
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse(APK))); // another download, id 0
        // The upgrade_info extra makes the home screen show the upgrade dialog.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("upgrade_info", info)).setup().get();
        // The right-hand button accepts the upgrade; the service is only recorded as started, so
        // it is built by hand below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(ApkUpgradeService.class.getName(), service.getComponent().getClassName());
        // Start flags 0 and start id 1.
        return Robolectric.buildService(ApkUpgradeService.class, service).create().startCommand(0, 1);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void complete(long id) {
        // Idling after the broadcast lets the registered receiver run before the test checks its
        // effects.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void upgradeButtonDownloadsThroughDownloadManagerAndOpensTheInstaller() throws Exception {
        ApkUpgradeService service = startUpgrade().get();
        // Two requests: the foreign one at index 0 and the service's own.
        assertEquals(2, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(1); // the service's download
        assertEquals(APK, shadowOf(request).getUri().toString());
        // The destination file is named after the last segment of the URL.
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("app.apk", apk.getName());
        Files.write(apk.toPath(), served(APK)); // what the system's download manager would have written
        complete(1);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the destination path with the package archive MIME type.
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionBeforeTheFileIsThereOrOfAnotherDownloadIsIgnored() throws Exception {
        ApkUpgradeService service = startUpgrade().get();
        // Without a file at the destination, the service ignores even its own id.
        complete(1); // its own id, but no file at the destination yet
        Files.write(new File(shadowOf(downloads().getRequest(1)).getDestination().getPath()).toPath(), new byte[] {1});
        // The file now exists, but id 0 belongs to the other download.
        complete(0);
        // Neither broadcast opened the installer or stopped the service, so it keeps waiting.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceWithoutUpgradeInfoStopsAtOnce() {
        // Started without the upgrade_info extra, the service stops itself and enqueues nothing.
        ApkUpgradeService service = Robolectric.buildService(ApkUpgradeService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, downloads().getRequestCount());
        // the system restarts the killed service with no intent
        ApkUpgradeService restarted = Robolectric.buildService(ApkUpgradeService.class).create().get();
        // A null intent takes the same path and also stops the service.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void splashSkipsTheUpgradeCheckWhileTheServiceRuns() throws Exception {
        // Reports ApkUpgradeService as running, which makes the splash screen skip the upgrade
        // check.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ApkUpgradeService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Stored credentials let the splash screen sign in and go on to the home screen.
        ShareUtil.setString("username", "13800138000");
        ShareUtil.setString("pwd", Md5Secret.md5Use("123456"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts home asynchronously, so the test waits for the intent.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // With the check skipped, the home intent carries no upgrade info.
        assertFalse(home.hasExtra("upgrade_info"));
    }

    @Test
    public void fileDownloaderFetchesInPartsReportingProgressAndThrowsOnFailure() throws Exception {
        File dir = Files.createTempDirectory("fd").toFile();
        // The file lands at the directory, name and suffix joined, here app.apk.
        FileDownloader loader = new FileDownloader(dir + "/", APK, "app", 5, ".apk");
        byte[] expected = served(APK);
        // The size is known right after construction, so the constructor queries the server.
        assertEquals(expected.length, loader.getFileSize());
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        loader.download(sizes::add);
        // The last reported size equals the full length, and the saved bytes match the served
        // ones.
        assertEquals(expected.length, (int) sizes.get(sizes.size() - 1));
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        try {
            // A URL the server does not serve makes the constructor throw.
            new FileDownloader(dir + "/", "http://api.course.example/files/none.apk", "none", 5, ".apk");
            fail("a failed request must throw");
        } catch (Exception expectedFailure) {
            // its callers' failure branches run
        }
        System.setProperty("http.proxyPort", "1"); // the server is gone before the parts are fetched
        try {
            // download runs again with a null callback and must throw once a part cannot be
            // fetched.
            loader.download(null);
            fail("a failed part must throw");
        } catch (Exception expectedFailure) {
        }
    }
}
