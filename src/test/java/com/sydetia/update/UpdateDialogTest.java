/*
 * Drives the chooser that the launcher entry shows: its three rows with their icons, closing by
 * Cancel or back, opening the update list or the running-download screen, picking a file for the
 * installer, the file explorer cases, and the battery and storage checks. Each test starts the app
 * through the package manager's launch intent, so it follows whatever activity the manifest marks
 * as the launcher.
 */
package com.sydetia.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class UpdateDialogTest extends AppTest {

    /** Starts the app as the launcher does, from the manifest's MAIN / LAUNCHER entry. */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> entry =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    private static AlertDialog chooser() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensChooserOfThreeSourcesThatCancelAndBackClose() throws Exception {
        Activity entry = launch();
        ListAdapter sources = chooser().getListView().getAdapter();
        String[] names = app.getResources().getStringArray(R.array.remote_entries);
        int[] icons = {R.drawable.remote_update, R.drawable.local_update, R.drawable.file_update};
        assertEquals(3, sources.getCount());
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) sources.getView(i, null, chooser().getListView());
            assertEquals(names[i], row.getText().toString());
            // Index 0 of the compound drawables is the left one, where MenuAdapter puts each icon,
            // and it must come from the matching resource.
            assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        chooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(entry.isFinishing());

        entry = launch();
        // Cancelling the dialog, as the back key does, must finish the entry activity just as the
        // Cancel button does.
        chooser().cancel();
        idle();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void serverEntryOpensListOrRunningDownload() throws Exception {
        Activity entry = launch();
        shadowOf(chooser()).clickOnItem(0);
        assertEquals(RemoteActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // With the running flag stored, the same first entry opens the running-download screen
        // instead of the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_running", true).commit();
        entry = launch();
        shadowOf(chooser()).clickOnItem(0);
        assertEquals(UpdateDownloadActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedFileGoesToInstallerWithFlags() throws Exception {
        Activity entry = launch();
        shadowOf(chooser()).clickOnItem(1);
        // The picker is one explicit file explorer intent with ACTION_GET_CONTENT, started for a
        // result and read here from both recorded lists.
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals("com.android.qrdfileexplorer", pick.intent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(entry).getNextStartedActivity().getAction());

        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/update-1.2.zip")));
        // A picked file URI becomes an installer intent with the file's path as data plus LowPower
        // and LowSpace extras, the latter true here.
        Intent install = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.zowee.update.REBOOT", install.getAction());
        assertEquals("/sdcard/update-1.2.zip", install.getData().getPath());
        assertTrue(install.hasExtra("LowPower"));
        assertTrue(install.getBooleanExtra("LowSpace", false));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void pickedPathWithNonAsciiIsRefused() throws Exception {
        Activity entry = launch();
        shadowOf(chooser()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        // Drains the picker intent from the started-activities list, so the null check below sees
        // only what the result starts.
        shadowOf(entry).getNextStartedActivity();
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/%C3%BCpdate.zip")));
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(app.getString(R.string.msg_filepath_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingExplorerLeavesChooserWithToast() throws Exception {
        // With activity checks on, starting an intent that no installed activity resolves throws,
        // as on a device without the explorer; the entry activity must stay open.
        shadowOf(app).checkActivities(true);
        Activity entry = launch();
        shadowOf(chooser()).clickOnItem(1);
        assertEquals(app.getString(R.string.msg_no_file_explore), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void downloadFolderIsCreatedAndOpened() throws Exception {
        File folder = new File(UpdateUtil.PATH_SAVE_DIR);
        // delete removes the folder only when it is empty, which startServer ensures for files
        // directly inside it.
        folder.delete();
        Activity entry = launch();
        shadowOf(chooser()).clickOnItem(2);
        Intent explorer = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.android.qrdfileexplorer", explorer.getComponent().getPackageName());
        // The explorer gets the folder through a path extra, and the folder exists afterwards
        // although it was removed before launch.
        assertEquals(folder.getPath(), explorer.getStringExtra("path"));
        assertTrue(folder.isDirectory());
    }

    @Test
    public void lowPowerBelowThirtyPercentAndLowSpaceBelowFiftyMegabytes() throws Exception {
        // 29 of 100 is 29%, under 30, so the sticky intent gives low power.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 29).putExtra("scale", 100));
        launch();
        assertTrue(UpdateDialog.isLowPower());
        // 45 of 150 is exactly 30%, which is not low, so the bound is strictly below 30 percent;
        // this ordinary broadcast reaches the receiver once the looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 150));
        idle();
        assertFalse(UpdateDialog.isLowPower());

        ShadowStatFs.registerStats("/sdcard", 20000, 12800, 12800); // 12800 blocks of 4096 bytes: 50 MB
        assertFalse(UpdateDialog.isLowSpace("/sdcard"));
        // One block fewer, 12799 × 4096 = 52,424,704 bytes, falls just under 50 MB and counts as
        // low space.
        ShadowStatFs.registerStats("/sdcard", 20000, 12799, 12799);
        assertTrue(UpdateDialog.isLowSpace("/sdcard"));
    }
}
