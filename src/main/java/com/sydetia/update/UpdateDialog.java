/*
 * Chooser that offers three sources for an update: the server list, a file picked on the device,
 * or a file browser opened at the update save folder. While alive it follows battery level through
 * a receiver and keeps a low-battery flag in a static field; that flag and a free-space check go
 * with install requests made here and in RemoteActivity. The remote and folder choices finish at
 * once, while the picker choice finishes when its result returns.
 */
package com.sydetia.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class UpdateDialog extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private static final int DIALOG_CHOOSE = 1;
    /**
     * Static so RemoteActivity can read them through isLowPower and isLowSpace without an
     * instance; mLowPower keeps the last value seen and is false before any battery broadcast
     * arrives.
     */
    private static boolean mLowPower = false;
    private static boolean mLowSpace = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level right away,
        // before the user can choose.
        registerReceiver(batteryReceiver, batteryFilter);

        showDialog(DIALOG_CHOOSE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request code 1 is the picker started in ChooseFromListener.
                    String path = data.getData().getPath();
                    // only printable ASCII paths are accepted
                    for (int i = 0; i < path.length(); i++) {
                        // A rejected path returns before finish, so the activity stays open.
                        if (path.charAt(i) < 0x20 || path.charAt(i) > 0x7F) {
                            Toast.makeText(this, R.string.msg_filepath_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Same reboot-and-install action as RemoteActivity uses, carrying the picked
                    // URI and both flags.
                    Intent intent = new Intent("com.zowee.update.REBOOT");
                    intent.putExtra("LowPower", isLowPower());
                    intent.putExtra("LowSpace", isLowSpace(path));
                    intent.setData(data.getData());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

        // Any result other than an accepted file, a cancel included, closes the activity.
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_CHOOSE:
                // Three rows from remote_entries, each with its own icon; item 0 is pre-checked
                // and the listener acts on a tap, not on a confirm button.
                dialog = new AlertDialog.Builder(this)
                        .setSingleChoiceItems(
                                new MenuAdapter(this,
                                        getResources().getStringArray(R.array.remote_entries),
                                        R.drawable.remote_update,
                                        R.drawable.local_update,
                                        R.drawable.file_update),
                                0, new ChooseFromListener())
                        .setTitle(R.string.title_choose_update_from).setOnCancelListener(this)
                        .setNegativeButton(android.R.string.cancel, this).create();
                break;

            default:
                break;
        }
        return dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    private class ChooseFromListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // While the shared preference says a download is running, the progress screen
                    // opens instead of the list.
                    Intent remoteIntent = PreferenceManager.getDefaultSharedPreferences(UpdateDialog.this).getBoolean("download_running", false) ?
                            new Intent(UpdateDialog.this, UpdateDownloadActivity.class) : new Intent(UpdateDialog.this, RemoteActivity.class);
                    startActivity(remoteIntent);
                    finish();

                    break;
                case 1:
                    try {
                        Intent localIntent = new Intent();
                        // Targets one explorer component; if it is absent, the
                        // ActivityNotFoundException is caught and only a toast is shown.
                        localIntent.setClassName("com.android.qrdfileexplorer", "com.android.qrdfileexplorer.MainActivity");
                        localIntent.setAction(Intent.ACTION_GET_CONTENT);
                        localIntent.setType("*/*");
                        startActivityForResult(localIntent, 1);
                        Toast.makeText(UpdateDialog.this, R.string.msg_pick_update, Toast.LENGTH_SHORT).show();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(UpdateDialog.this, R.string.msg_no_file_explore, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    Intent fileIntent = new Intent(Intent.ACTION_MAIN);
                    fileIntent.setClassName("com.android.qrdfileexplorer", "com.android.qrdfileexplorer.MainActivity");
                    // Creates the save folder, one level only, if missing; the mkdir result is
                    // ignored.
                    File path = new File(UpdateUtil.PATH_SAVE_DIR);
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    fileIntent.putExtra("path", path.getPath());
                    startActivity(fileIntent);
                    finish();
                default:
                    break;
            }
        }
    }

    public void onCancel(DialogInterface dialog) {
        finish();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                return;
            }
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // The percentage is integer-divided: level 45 of scale 150 gives 30, not low; level 29
            // of 100 gives 29, low.
            if (level * 100 / scale < 30) {
                mLowPower = true;
            } else {
                mLowPower = false;
            }
        }
    };

    public static boolean isLowPower() {
        return mLowPower;
    }

    /**
     * Free space is available blocks times block size; under 50 MiB, 52,428,800 bytes, counts as
     * low. If StatFs throws, for example on a bad path, the size stays 0 and low space is
     * reported. The result is also stored in mLowSpace.
     */
    public static boolean isLowSpace(String path) {
        long sizeAvailable = 0;
        try {
            StatFs stat = new StatFs(path);
            sizeAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {}

        if (sizeAvailable < 50 * 1024 * 1024) {
            mLowSpace = true;
        } else {
            mLowSpace = false;
        }
        return mLowSpace;
    }

    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }
}
