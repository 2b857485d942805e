/*
 * Checks the update list screen against the local server: fetching and refreshing updates.xml, the
 * empty and error states, the server and period dialogs, and the detail screen and long-press menu
 * that both lead to starting the download service. Helpers build rows straight from the adapter,
 * reach options items through the window and press buttons of the newest alert dialog, idling the
 * main looper after each action so posted work runs.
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
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RemoteActivityTest extends AppTest {

    private RemoteActivity openList() {
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        // The list has no adapter until the fetch result arrives, so a non-null adapter marks a
        // finished load.
        await(() -> list(remote).getAdapter() != null);
        return remote;
    }

    private static ListView list(Activity remote) {
        return (ListView) remote.findViewById(R.id.update_list);
    }

    private static View row(Activity remote, int position) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so it works
        // before any layout pass.
        return list(remote).getAdapter().getView(position, null, list(remote));
    }

    /** Long-presses a row that the list has laid out, as a finger does. */
    private static void longPress(Activity remote, int position) {
        // Advancing the main looper clock by 100 ms lets the list lay out its rows, so that
        // getChildAt finds the pressed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list(remote).getChildAt(position).performLongClick();
        idle();
    }

    private static void clickMenu(Activity activity, int id) {
        // Runs the options menu item with this id as if the user had picked it from the menu.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Opens the detail screen of the second update the way a tap on its row does. */
    private UpdateInfoDetailActivity openDetails(RemoteActivity remote) {
        // Position 1 and id 1 select the second row, update-1.2.zip in the served list.
        list(remote).performItemClick(row(remote, 1), 1, 1);
        // The list starts the detail screen for a result; the test builds that screen itself from
        // the recorded intent.
        Intent details = shadowOf(remote).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UpdateInfoDetailActivity.class, details).setup().get();
    }

    @Test
    public void listsThisDevicesNewerUpdatesAndRefreshes() {
        RemoteActivity remote = openList();
        assertEquals(2, list(remote).getAdapter().getCount());
        assertEquals("update-1.1.zip", text(row(remote, 0), R.id.update_file));
        assertEquals("Version: 1.1   Size: 3.2 KB", text(row(remote, 0), R.id.version));
        assertEquals("update-1.2.zip", text(row(remote, 1), R.id.update_file));

        clickMenu(remote, R.id.refresh);
        // Refresh must cause a second plain request for /updates.xml; an entry carrying a Range
        // header would not equal the path and is not counted.
        await(() -> server.requests.stream().filter("/updates.xml"::equals).count() == 2);
    }

    @Test
    public void rotationDuringFetchFillsOnlyTheNewScreen() {
        // The gate holds the updates.xml response half-sent, so the fetch is still running when
        // the activity is recreated.
        server.gate = new CountDownLatch(1);
        ActivityController<RemoteActivity> screen = Robolectric.buildActivity(RemoteActivity.class).setup();
        RemoteActivity before = screen.get();
        RemoteActivity after = screen.recreate().get();
        server.gate.countDown();
        await(() -> list(after).getAdapter() != null);
        // The first instance never gets an adapter, so the late result reaches only the recreated
        // screen.
        assertNull(list(before).getAdapter());
    }

    @Test
    public void emptyListTellsNoUpdateFromServerError() {
        server.files.put("/none/updates.xml", "<updates/>".getBytes());
        // updates.xml is appended to the saved URL, so this base fetches /none/updates.xml; an
        // entry-less list must give the no-update text.
        UpdateUtil.saveDownloadUrl(app, server.url() + "/none");
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        View empty = remote.findViewById(R.id.empty_text);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.msg_no_update), text(remote.getWindow().getDecorView(), R.id.empty_text));

        // No file exists under /missing, so the server answers 404, which must give the
        // server-error text and hide the list.
        UpdateUtil.saveDownloadUrl(app, server.url() + "/missing");
        remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        View error = remote.findViewById(R.id.empty_text);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.msg_server_error), text(remote.getWindow().getDecorView(), R.id.empty_text));
        assertEquals(View.GONE, list(remote).getVisibility());
    }

    @Test
    public void serverDialogShowsAndSavesTheUrlThatTheNextFetchUses() {
        RemoteActivity remote = openList();
        clickMenu(remote, R.id.server_setting);
        EditText url = (EditText) dialog().findViewById(R.id.server_url);
        assertEquals(server.url(), url.getText().toString());

        // A trailing slash in the saved URL still yields the single-slash path /other/updates.xml.
        url.setText(server.url() + "/other/");
        click(DialogInterface.BUTTON_POSITIVE);
        clickMenu(remote, R.id.refresh);
        await(() -> server.requests.contains("/other/updates.xml"));
    }

    @Test
    public void periodDialogChecksStoredChoiceAndSavesTap() {
        RemoteActivity remote = openList();
        UpdateUtil.setUpdatePeriod(app, 1);
        clickMenu(remote, R.id.auto_update);
        // A stored period of 1 shows as checked position 1, and tapping position 3 stores 30, so
        // list positions are not the stored values themselves.
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(30, UpdateUtil.getUpdatePeriod(app));
        // One tap both saves the choice and closes the dialog.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void detailsShowTheUpdateAndConfirmStartsDownload() {
        RemoteActivity remote = openList();
        UpdateInfoDetailActivity details = openDetails(remote);
        View screen = details.getWindow().getDecorView();
        assertEquals("Version: 1.2", text(screen, R.id.versionview));
        // 5358 bytes / 1024 ≈ 5.23, shown with one decimal as 5.2 KB.
        assertEquals("Size: 5.2 KB", text(screen, R.id.sizeview));
        assertEquals("New features", text(screen, R.id.descriptionview));
        ListView items = (ListView) details.findViewById(R.id.infoList);
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Faster start", text(items.getAdapter().getView(0, null, items), R.id.description_content));

        details.findViewById(R.id.cancel).performClick();
        // Cancel returns RESULT_CANCELED and finishes the detail screen without starting the
        // service.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());

        details = openDetails(remote);
        details.findViewById(R.id.confirm).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("update-1.2.zip", download.getStringExtra("download_name"));
        // The service intent carries the chosen update's file name, byte size and expected digest.
        assertEquals(5358, download.getIntExtra("download_size", 0));
        assertEquals("6d66501792f8966be0ef6e9b6ff064f5", download.getStringExtra("download_md5"));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Passing RESULT_OK back to the list, as the closing detail screen would, makes the list
        // finish too.
        shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(remote.isFinishing());

        // The detail screen also accepts a plain string list under ListString, here with an empty
        // fourth entry, and still shows the description.
        Intent plain = new Intent(app, UpdateInfoDetailActivity.class).putStringArrayListExtra("ListString",
                new ArrayList<>(Arrays.asList("update-1.3.zip", "1.3", "5358", "", "Bug fixes")));
        details = Robolectric.buildActivity(UpdateInfoDetailActivity.class, plain).setup().get();
        assertEquals("Bug fixes", text(details.getWindow().getDecorView(), R.id.descriptionview));
    }

    @Test
    public void confirmNeedsStorageAndAsksOnMobileData() {
        RemoteActivity remote = openList();
        UpdateInfoDetailActivity details = openDetails(remote);
        // With storage unmounted, Confirm must stop at a toast before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        details.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.msg_no_sdcard), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On mobile data, Confirm only asks; the service starts once the positive button is
        // pressed.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        details.findViewById(R.id.confirm).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("update-1.2.zip", shadowOf(app).getNextStartedService().getStringExtra("download_name"));
    }

    @Test
    public void longPressShowsAboutAndAsksBeforeDownload() {
        RemoteActivity remote = openList();
        longPress(remote, 0);
        // Item 0 of the long-press menu opens an about dialog whose message holds the pressed
        // update's description, size and version.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        String about = shadowOf(dialog()).getMessage().toString();
        assertTrue(about, about.contains("Security fixes") && about.contains("3.2 KB") && about.contains("1.1"));

        longPress(remote, 0);
        // Item 1 asks first, and confirming starts the download of the pressed row and closes the
        // list.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("update-1.1.zip", shadowOf(app).getNextStartedService().getStringExtra("download_name"));
        assertTrue(remote.isFinishing());
    }
}
