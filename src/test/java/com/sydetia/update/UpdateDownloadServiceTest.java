/*
 * Runs the download service against the local server and watches it through the notification
 * manager, the stored running flag, the saved file and the server's request log. Notification 1000
 * holds the progress view with its pause/play switch, and 1001 the final result, whose ticker
 * tells success or which failure. Tests cover a full download, the list's offer of the last
 * download, pause and ranged resume, cancel from the running screen, a stale running flag, a
 * resume answered without 206, and a complete file checked without fetching.
 */
package com.sydetia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateDownloadServiceTest extends AppTest {
    private static final String NAME = "update-1.2.zip";
    /**
     * The first test confirms the saved bytes equal the served file, so these match the served
     * update.
     */
    private static final String MD5 = "6d66501792f8966be0ef6e9b6ff064f5";
    private static final int SIZE = 5358;

    /** Starts the service with the intent that the detail screen's Confirm sends. */
    private UpdateDownloadService start(String md5) {
        Intent intent = new Intent(app, UpdateDownloadService.class).putExtra("download_name", NAME)
                .putExtra("download_size", SIZE).putExtra("download_md5", md5);
        return Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private Notification finished() {
        await(() -> shadowOf(notifications).getNotification(1001) != null);
        return shadowOf(notifications).getNotification(1001);
    }

    private boolean running() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("download_running", false);
    }

    private View progress() {
        // Inflates the progress notification's RemoteViews into a real view so its text and switch
        // icon can be read.
        return shadowOf(notifications).getNotification(1000).contentView.apply(app, null);
    }

    /** The service's download threads end once they read what the server still sends. */
    private static boolean downloadsEnded() {
        // Any live thread with a frame from a nested or anonymous class of the service counts as a
        // download still running.
        return Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.toString(stack).contains("UpdateDownloadService$"));
    }

    private static int image(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.ib_switch)).getDrawable()).getCreatedFromResId();
    }

    private static void write(File file, byte[] data, int length) throws Exception {
        // Creates the download folder if needed and writes the first length bytes, giving a
        // partial or complete earlier download.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, length);
        }
    }

    @Test
    public void downloadsChecksAndOffersInstallThenRemembersFile() throws Exception {
        start(MD5);
        Notification done = finished();
        assertEquals(app.getString(R.string.notify_download_success), done.tickerText);
        assertArrayEquals(server.files.get("/" + NAME), Files.readAllBytes(saved(NAME).toPath()));
        // The result notification opens the installer on the saved path, and the same path is
        // remembered as the last update.
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("com.zowee.update.REBOOT", install.getAction());
        assertEquals(saved(NAME).getPath(), install.getData().getPath());
        assertEquals(saved(NAME).getPath(), UpdateUtil.getUpdate(app));
    }

    @Test
    public void listOffersLastDownloadToInstallOrForget() {
        start(MD5);
        finished();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        // Opening the list with a remembered download first offers it in a dialog titled with the
        // file name; installing from it forgets the file.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(NAME, shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = shadowOf(remote).getNextStartedActivity();
        assertEquals("com.zowee.update.REBOOT", install.getAction());
        assertEquals(saved(NAME).getPath(), install.getData().getPath());
        assertTrue(install.hasExtra("LowPower") && install.hasExtra("LowSpace"));
        assertNull(UpdateUtil.getUpdate(app));

        UpdateUtil.saveUpdate(app, saved(NAME).getPath());
        remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ListView list = (ListView) remote.findViewById(R.id.update_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertNull(UpdateUtil.getUpdate(app));
    }

    @Test
    public void notificationPausesShowsProgressAndResumesWithRange() throws Exception {
        server.gate = new CountDownLatch(1);
        start(MD5);
        // The gate stops the server after 5358 / 2 = 2679 bytes, so the file reaching that length
        // means the first half is stored.
        await(() -> saved(NAME).length() == SIZE / 2);
        assertTrue(text(progress(), R.id.tv_remote_download_rate).startsWith("50%"));
        // While the download runs the switch shows the play image, and after the pause it shows
        // the pause image.
        assertEquals(R.drawable.img_notify_play, image(progress()));

        // Sending the progress notification's content intent pauses the running download, and
        // sending it again resumes it.
        PendingIntent pauseOrPlay = shadowOf(notifications).getNotification(1000).contentIntent;
        pauseOrPlay.send();
        idle();
        assertEquals(app.getString(R.string.notify_already_download_rate, "50%"),
                text(progress(), R.id.tv_remote_download_rate));
        assertEquals(R.drawable.img_notify_pause, image(progress()));
        // Releasing the gate lets the paused thread read the rest and end, yet the file stays at
        // 2679 bytes and the running flag is cleared.
        server.gate.countDown();
        await(UpdateDownloadServiceTest::downloadsEnded);
        assertFalse(running());
        assertEquals(SIZE / 2, saved(NAME).length());

        pauseOrPlay.send();
        assertEquals(app.getString(R.string.notify_download_success), finished().tickerText);
        // The resume asks for bytes=2679-, and the joined file still has the expected digest.
        assertTrue(server.requests.contains("/" + NAME + " bytes=" + SIZE / 2 + "-"));
        assertEquals(MD5, UpdateDownloadService.md5sum(saved(NAME)));
    }

    @Test
    public void notificationOpensRunningDownloadWhoseCancelStopsIt() throws Exception {
        server.gate = new CountDownLatch(1);
        UpdateDownloadService service = start(MD5);
        // Runs a single main-looper task before reading the foreground notification, whose content
        // intent opens the running-download screen.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        UpdateDownloadActivity screen = Robolectric.buildActivity(UpdateDownloadActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.notify_download_running),
                text(screen.getWindow().getDecorView(), R.id.tv_remote_download_rate));
        await(this::running);
        // another app, without the app's permission, can't cancel it
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // A second package is installed so a broadcast can come from a context that is not the
        // app's own.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.android.osupdate.update.start"));
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        screen.findViewById(R.id.ib_cancel).performClick();
        idle();
        // The gate opens only after cancelling, so the cancel reaches a download that is still
        // waiting mid-file; a later start then downloads the whole file.
        server.gate.countDown();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(1000));
        await(UpdateDownloadServiceTest::downloadsEnded);

        start(MD5);
        assertEquals(app.getString(R.string.notify_download_success), finished().tickerText);
    }

    @Test
    public void downloadStartedAfterAnInterruptedOneRunsToTheEnd() {
        server.gate = new CountDownLatch(1);
        // A running flag left over from an earlier download must not stop a new one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_running", true).commit();
        Intent intent = new Intent(app, UpdateDownloadService.class).putExtra("download_name", NAME)
                .putExtra("download_size", SIZE).putExtra("download_md5", MD5);
        UpdateDownloadService service = Robolectric.buildService(UpdateDownloadService.class, intent).get();
        // as on a device, the start arrives before the main looper runs what onCreate posted
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        idle();
        // The service stays alive after the work posted by onCreate runs, and completes once the
        // gate opens.
        assertFalse(shadowOf(service).isStoppedBySelf());
        server.gate.countDown();
        assertEquals(app.getString(R.string.notify_download_success), finished().tickerText);
    }

    @Test
    public void resumeAnsweredWithoutPartialContentFails() throws Exception {
        server.ranges = false;
        // 100 bytes already on disk make the service resume with a Range request, and a plain 200
        // answer counts as a download error.
        write(saved(NAME), server.files.get("/" + NAME), 100);
        start(MD5);
        assertEquals(app.getString(R.string.notify_download_error), finished().tickerText);
    }

    @Test
    public void wholeFileIsNotFetchedAgainButStillChecked() throws Exception {
        write(saved(NAME), server.files.get("/" + NAME), SIZE);
        // A complete file is checked but never requested again; a digest that does not match gives
        // the check-error ticker and deletes the file.
        start("00000000000000000000000000000000");
        assertEquals(app.getString(R.string.notify_check_error), finished().tickerText);
        assertFalse(saved(NAME).exists());
        assertTrue(server.requests.isEmpty());
    }
}
