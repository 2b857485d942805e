/*
 * Lists updates fetched from a server and lets the user inspect, download or install one. On
 * creation, if UpdateUtil reports an earlier saved update path, a dialog offers to install that
 * file; otherwise a background task fetches the list from the configured server URL and fills the
 * list view through an adapter. Tapping or long-pressing a row stores its UpdateInfo in
 * currentUpdate, which the about, download and install steps then read, so a row must be chosen
 * before those dialogs open. Downloads are handed to a service and the activity finishes; the
 * settings dialogs save the server URL and the check period through UpdateUtil.
 */
package com.sydetia.update;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoteActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Cleared in onDestroy, so a list task that completes after the activity is gone returns
     * before touching any views.
     */
    private boolean IsUpdateChecking = true;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes the settings, about and download dialogs before every later showing.
     */
    private static final int DIALOG_SETTING = 1;
    private static final int DIALOG_ABOUT = 2;
    private static final int DIALOG_DOWNLOAD = 3;
    private static final int DIALOG_SERVICE = 4;
    private static final int DIALOG_PERIOD = 5;

    private ListView updateList;
    private LinearLayout rootView;
    private TextView emptyText;
    private EditText serverEdit;
    /**
     * Set by both onItemClick and onCreateContextMenu, so it always holds the row last tapped or
     * long-pressed; the detail, about, download and install paths all read it.
     */
    private UpdateInfo currentUpdate;
    /**
     * Path of an update saved earlier, or null; when set, the install prompt is shown instead of
     * fetching the list, and that dialog builds a File from it.
     */
    private String lastUpdatePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_updates);
        updateList = findViewById(R.id.update_list);
        registerForContextMenu(updateList);
        updateList.setOnItemClickListener(this);
        emptyText = findViewById(R.id.empty_text);
        rootView = findViewById(R.id.root);
        // A saved update takes priority: the user is asked about installing it first, and the
        // server list is fetched only if they decline.
        lastUpdatePath = UpdateUtil.getUpdate(this);
        if (lastUpdatePath == null) {
            new ListUpdatesTask().execute(UpdateUtil.getServerUrl(this));
        } else {
            showDialog(DIALOG_SERVICE);
        }
        IsUpdateChecking = true;

        // Home-as-up is handled in onOptionsItemSelected by finishing this screen.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            showDialog(DIALOG_ABOUT);
        } else if (item.getItemId() == R.id.download) {
            showDialog(DIALOG_DOWNLOAD);
        }
        // Both items only open a dialog; its contents come from currentUpdate, which was already
        // set when the context menu was built.
        return super.onContextItemSelected(item);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are UpdateInfoView instances made by UpdateListAdapter, which attaches each row's
        // UpdateInfo, so the cast and lookup hold for any row.
        UpdateInfoView updateInfoView = (UpdateInfoView) view;
        currentUpdate = updateInfoView.getUpdateInfo();

        Intent details = new Intent(RemoteActivity.this, UpdateInfoDetailActivity.class);
        // Fields travel by position as strings in the order name, version, size, MD5, description,
        // so a reader that indexes this list depends on that order.
        ArrayList<String> updateInfo = new ArrayList<String>();
        updateInfo.add(currentUpdate.getFileName());
        updateInfo.add(currentUpdate.getVersion());
        updateInfo.add(Integer.toString(currentUpdate.getSize()));
        updateInfo.add(currentUpdate.getFileMD5());
        updateInfo.add(currentUpdate.getDescription());
        details.putStringArrayListExtra("ListString", updateInfo);
        // The request code is not checked in onActivityResult; only the result code decides what
        // happens.
        startActivityForResult(details, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_OK from the detail screen closes this list as well; a cancel, or any other code,
        // leaves it open.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                break;

            case Activity.RESULT_OK:
                finish();
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // For a ListView, menuInfo is an AdapterContextMenuInfo whose targetView is the
        // long-pressed row.
        UpdateInfoView updateInfoView = (UpdateInfoView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        currentUpdate = updateInfoView.getUpdateInfo();
        menu.setHeaderTitle(currentUpdate.getFileName());
        getMenuInflater().inflate(R.menu.menu_context, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each refresh starts a new task with the server URL as stored at that moment.
        if (item.getItemId() == R.id.refresh) {
            new ListUpdatesTask().execute(UpdateUtil.getServerUrl(this));
        } else if (item.getItemId() == R.id.server_setting) {
            showDialog(DIALOG_SETTING);
        } else if (item.getItemId() == R.id.auto_update) {
            showDialog(DIALOG_PERIOD);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when OK is pressed in the download dialog. Without mounted external storage only a
     * toast appears. When the active network is mobile data the user must confirm once more; with
     * no active network, or any other type, net is null or not mobile and the download starts at
     * once.
     */
    private class InstallListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(RemoteActivity.this, R.string.msg_no_sdcard, Toast.LENGTH_LONG).show();
            } else {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo net = manager.getActiveNetworkInfo();
                if (net != null && net.isAvailable()
                        && net.getType() == ConnectivityManager.TYPE_MOBILE) {
                    new AlertDialog.Builder(RemoteActivity.this)
                            .setTitle(R.string.title_dialog_alert)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.notify_mobile_data).setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadUpdateFile();
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    downloadUpdateFile();
                }
            }
        }
    }
    
    /**
     * Hands the selected update's name, size and MD5 to UpdateDownloadService, then closes this
     * screen.
     */
    private void downloadUpdateFile() {
        Intent intent = new Intent(this, UpdateDownloadService.class);
        intent.putExtra("download_name", currentUpdate.getFileName());
        intent.putExtra("download_size", currentUpdate.getSize());
        intent.putExtra("download_md5", currentUpdate.getFileMD5());
        startService(intent);
        finish();
    }

    /**
     * Saves whatever the field holds when OK is pressed, empty text included.
     */
    private class SetDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            UpdateUtil.saveDownloadUrl(RemoteActivity.this, serverEdit.getText().toString());
        }
    }

    /**
     * Dialogs made through showDialog are cached, so this refreshes what can change: the URL field
     * from saved settings, and the title and message of the about and download dialogs from the
     * current currentUpdate.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String message;
        switch (id) {
            case DIALOG_SETTING:
                String url = UpdateUtil.getDownloadUrl(this);
                // When no URL is stored the field keeps the text it already had.
                if (url != null && serverEdit != null) {
                    serverEdit.setText(url);
                }
                break;
            case DIALOG_ABOUT:
                // Description, a blank line, then size and version on separate lines; the download
                // text below puts version and size on one line and adds the install prompt.
                message = getResources().getString(R.string.info_description,
                        currentUpdate.getDescription())
                        + "\n\n"
                        + getResources().getString(R.string.info_size,
                        UpdateUtil.formatSize(currentUpdate.getSize()))
                        + "\n" + getResources().getString(R.string.info_version,
                        currentUpdate.getVersion());
                dialog.setTitle(currentUpdate.getFileName());
                ((AlertDialog) dialog).setMessage(message);
                break;
            case DIALOG_DOWNLOAD:
                message = getResources().getString(R.string.info_description,
                        currentUpdate.getDescription())
                        + "\n\n"
                        + getResources().getString(R.string.info_version,
                        currentUpdate.getVersion())
                        + "    "
                        + getResources().getString(R.string.info_size,
                        UpdateUtil.formatSize(currentUpdate.getSize()))
                        + "\n\n" + getResources().getString(R.string.msg_startInstall);
                dialog.setTitle(currentUpdate.getFileName());
                ((AlertDialog) dialog).setMessage(message);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returned as null for any id not handled below.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_SETTING:
                View content = LayoutInflater.from(this).inflate(R.layout.remote_settings, null);
                String url = UpdateUtil.getDownloadUrl(this);
                // Kept in a field so SetDialogListener and onPrepareDialog read and refresh this
                // same EditText.
                serverEdit = content.findViewById(R.id.server_url);
                if (url != null) {
                    serverEdit.setText(url);
                }
                dialog = new AlertDialog.Builder(this)
                        .setView(content)
                        .setTitle(getString(R.string.title_server_url))
                        .setNeutralButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new SetDialogListener()).create();
                break;

            case DIALOG_ABOUT:
                String message = getResources().getString(R.string.info_description,
                        currentUpdate.getDescription())
                        + "\n\n"
                        + getResources().getString(R.string.info_size,
                        UpdateUtil.formatSize(currentUpdate.getSize()))
                        + "\n" + getResources().getString(R.string.info_version,
                        currentUpdate.getVersion());
                dialog = new AlertDialog.Builder(this).setTitle(currentUpdate.getFileName())
                        .setMessage(message).setPositiveButton(android.R.string.ok, null).create();
                break;
            case DIALOG_DOWNLOAD:
                message = getResources().getString(R.string.info_description,
                        currentUpdate.getDescription())
                        + "\n\n"
                        + getResources().getString(R.string.info_version,
                        currentUpdate.getVersion())
                        + "    "
                        + getResources().getString(R.string.info_size,
                        UpdateUtil.formatSize(currentUpdate.getSize()))
                        + "\n\n" + getResources().getString(R.string.msg_startInstall);
                dialog = new AlertDialog.Builder(this).setTitle(currentUpdate.getFileName())
                        .setMessage(message).setNeutralButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new InstallListener()).create();
                break;

            case DIALOG_SERVICE:
                // Only shown from onCreate when lastUpdatePath is non-null, so the File is built
                // from a real path.
                final File update = new File(lastUpdatePath);
                dialog = new AlertDialog.Builder(this).setTitle(update.getName())
                        .setMessage(R.string.msg_install_last)
                        .setNeutralButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel discards the saved update record and falls back
                                        // to listing the server's updates.
                                        UpdateUtil.deleteUpdate(RemoteActivity.this);
                                        new ListUpdatesTask().execute(UpdateUtil
                                                .getServerUrl(RemoteActivity.this));
                                    }

                                })
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdateUtil.deleteUpdate(RemoteActivity.this);
                                        // OK also discards the saved record, then starts the
                                        // reboot-and-install action with the file URI. The power
                                        // flag is whatever UpdateDialog's receiver last stored,
                                        // false if that receiver never ran; the space flag is
                                        // computed now from the update file's path.
                                        Intent intent = new Intent("com.zowee.update.REBOOT");
                                        intent.putExtra("LowPower", UpdateDialog.isLowPower());
                                        intent.putExtra("LowSpace",
                                                UpdateDialog.isLowSpace(update.getPath()));
                                        intent.setData(Uri.fromFile(update));
                                        startActivity(intent);
                                    }
                                }).create();
                break;

            case DIALOG_PERIOD:
                int periodValue = UpdateUtil.getUpdatePeriod(this);
                // Stays -1 when the stored period matches no value, which shows the list with
                // nothing checked. For a stored 24 and values "12","24", index 1 is checked.
                int selectIndex = -1;
                final String[] values = getResources().getStringArray(R.array.period_values);
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(String.valueOf(periodValue))) {
                        selectIndex = i;
                        break;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.auto_setting_title);
                // The tapped index is used directly into values, so period_entries and
                // period_values must have the same length and order.
                builder.setSingleChoiceItems(R.array.period_entries, selectIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                // A tap saves at once and closes the dialog; there is no OK step.
                                UpdateUtil.setUpdatePeriod(RemoteActivity.this,
                                        Integer.parseInt(values[index]));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onDestroy() {
        IsUpdateChecking = false;
        super.onDestroy();
    }

    /**
     * Fetches the list off the UI thread behind a spinner; cancelling the spinner cancels the
     * task.
     */
    private class ListUpdatesTask extends AsyncTask<String, Object, List<UpdateInfo>> implements
            DialogInterface.OnCancelListener {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPostExecute(final List<UpdateInfo> result) {
            // When the activity is gone this returns before dismissing the spinner or updating
            // views.
            if (!IsUpdateChecking) {
                return;
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (isCancelled()) {
                return;
            }

            // A null result is shown as a server error and an empty list as no update; the list is
            // top-aligned when filled, the message centered otherwise.
            if (result != null && result.size() > 0) {
                rootView.setGravity(Gravity.TOP);
                updateList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                updateList.setAdapter(new UpdateListAdapter(RemoteActivity.this, result));
            } else {
                log("there is no update in server");
                rootView.setGravity(Gravity.CENTER);
                updateList.setVisibility(View.GONE);
                if (result == null) {
                    emptyText.setText(R.string.msg_server_error);
                } else if (result.size() == 0) {
                    emptyText.setText(R.string.msg_no_update);
                }
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(RemoteActivity.this);
            mProgressDialog.setTitle(R.string.title_getupdate);
            mProgressDialog.setMessage(getResources().getString(R.string.msg_getupdate));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setOnCancelListener(this);
            mProgressDialog.show();
        }

        @Override
        protected List<UpdateInfo> doInBackground(String... params) {
            // params[0] is the URL given to execute; the list is passed to updateFileSize here as
            // well, still on the background thread.
            List<UpdateInfo> result = UpdateUtil.getUpdateInfo(params[0]);
            UpdateUtil.updateFileSize(RemoteActivity.this, result);
            return result;
        }

        public void onCancel(DialogInterface dialog) {
            // true lets the running background thread be interrupted.
            cancel(true);
        }

    }

    private void log(String msg) {
        Log.d("RemoteActivity", msg);
    }

    /**
     * Backs the list with the fetched UpdateInfo objects; the position doubles as the item id.
     */
    private class UpdateListAdapter extends BaseAdapter {
        private List<UpdateInfo> lists;
        private Context mContext;

        public UpdateListAdapter(Context context, List<UpdateInfo> infos) {
            mContext = context;
            lists = infos;
        }

        public int getCount() {
            return lists.size();
        }

        public Object getItem(int position) {
            return lists.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UpdateInfoView updateInfoView;
            // A recycled row is reused as it is, so every field below is rewritten and
            // setUpdateInfo replaces the attached item, keeping clicks tied to the entry shown.
            if (convertView != null) {
                updateInfoView = (UpdateInfoView) convertView;
            } else {
                updateInfoView = (UpdateInfoView) LayoutInflater.from(mContext).inflate(
                        R.layout.update_item, null);
            }
            UpdateInfo updateInfo = (UpdateInfo) this.getItem(position);
            TextView updateNameText = updateInfoView.findViewById(R.id.update_file);
            TextView versionText = updateInfoView.findViewById(R.id.version);
            updateNameText.setText(updateInfo.getFileName());
            versionText.setText(getResources().getString(R.string.info_version, updateInfo.getVersion())
                    + "   "
                    + getResources().getString(R.string.info_size,
                    UpdateUtil.formatSize(updateInfo.getSize())));
            updateInfoView.setUpdateInfo(updateInfo);
            return updateInfoView;
        }
    }
}
