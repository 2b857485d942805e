/*
 * Downloads an update file in a started service, retrying and resuming as needed, checks it
 * against an MD5 sum and reports progress and the outcome through notifications. onStartCommand
 * reads the name, size and MD5 from the intent and starts a worker thread that calls download up
 * to ten times. download streams bytes into a file under UpdateUtil.PATH_SAVE_DIR, asking for a
 * byte range when a partial file already exists. Worker threads talk to the main thread only
 * through Handler codes: 3 goes foreground, 2 refreshes progress every second, and 1 (success), 0
 * (failure) and 4 (checksum mismatch) each post a final notification and stop the service. A
 * broadcast receiver handles the cancel and pause/resume buttons, and a preference flag marks
 * whether a transfer is in flight, so one interrupted by process death is reported as failed on
 * the next creation.
 */
package com.sydetia.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class UpdateDownloadService extends Service
{
    /**
     * Set by cancel and pause so a worker thread that finishes afterwards posts no result; cleared
     * by onStartCommand and by resume. Being static, it is shared by every instance of the
     * service.
     */
    private static volatile boolean isStop = false;
    /**
     * True when the start intent carries "download_cancel" or when download hits an exception;
     * while true the read loop stops and download returns null. Each failed attempt resets it so
     * the next retry can read.
     */
    private volatile boolean isCancelled;
    /**
     * Bytes of the file now on disk: seeded from the existing file length, grown by every chunk
     * written, and read by the handler for the percentage and the speed.
     */
    private int totalSize; // Byte
    private String fileName;
    private String fileMD5;
    /**
     * Expected size from the "download_size" extra, -1 when absent; a file whose length equals it
     * counts as already complete.
     */
    private int fileSize;
    /**
     * Cleared at the start of every download call and set only when that call throws, so only
     * errors cause another attempt, never a pause or cancel.
     */
    private boolean isRetry;
    /**
     * Cleared by pause and cancel to end the read loop; set again by onStartCommand and resume.
     */
    private volatile boolean isDownloading = true;
    private NotificationManager updateNotificationManager;
    private Notification updateNotification;

    private File file;
    private File updateFile;

    // UI
    RemoteViews mRv;
    /**
     * Sent by the switch button; the receiver treats this one action as pause or resume depending
     * on the running flag.
     */
    Intent mPauseIntent;
    /**
     * Sent by the cancel button; the receiver stops the download when it gets this action.
     */
    Intent mCancelIntent;
    /**
     * Copy of the persisted running flag, taken on every broadcast and in onCreate.
     */
    boolean isRunning;
    /**
     * Runs on the main thread for the notification buttons; it changes the same volatile flags the
     * worker threads poll.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The preference flag is true only while a download call is executing, so it separates
            // a pause request from a resume request.
            isRunning = getDownloadServiceState();
            if ("com.android.osupdate.update.start".equals(action))
            {
                // Cancel: isStop keeps a finishing worker from reporting, removing code 2 ends the
                // one-second refresh, clearing isDownloading ends the read loop, and notification
                // 1000 is removed before the service stops.
                isStop = true;
                updateHandler.removeMessages(2);
                isDownloading = false;
                updateNotificationManager.cancel(1000);
                saveDownloadServiceState(false);
                UpdateDownloadService.this.stopSelf();
            }
            if ("com.android.osupdate.update.pause".equals(action))
            {
                if (isRunning)
                {
                    // Pause shows the paused icon and the share reached, e.g. 2,500,000 of
                    // 10,000,000 bytes gives 2500000 * 100L / 10000000 = 25%. The long 100L keeps
                    // totalSize * 100 from overflowing int on files larger than about 21 MB.
                    isStop = true;
                    updateHandler.removeMessages(2);
                    mRv.setImageViewResource(R.id.ib_switch, R.drawable.img_notify_pause);
                    mRv.setTextViewText(R.id.tv_remote_download_rate,
                            getString(R.string.notify_already_download_rate, totalSize * 100L / fileSize + "%"));
                    isDownloading = false;
                    updateNotification.contentView = mRv;
                    updateNotificationManager.notify(1000, updateNotification);
                }
                else
                {
                    // Resume runs the same retry loop as onStartCommand; download finds the
                    // partial file and asks the server only for the bytes that are still missing.
                    isStop = false;
                    isDownloading = true;
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Up to ten attempts, 2 seconds apart. The loop goes on only if the
                            // last attempt threw. An attempt ended by a pause returns the partial
                            // file rather than null, so the loop breaks and the isStop check below
                            // posts nothing.
                            int i = 1;
                            int tryTimes = 10;
                            do
                            {
                                log("retry i=" + i);
                                // The flag brackets each download call, so it reads true only
                                // during a transfer and stays true on disk if the process dies
                                // mid-transfer.
                                saveDownloadServiceState(true);
                                updateFile = download(fileName);
                                saveDownloadServiceState(false);
                                // download posts code 2 once streaming starts and the handler
                                // reposts it every second; removing it after each attempt stops
                                // the progress refresh.
                                updateHandler.removeMessages(2);
                                if (updateFile != null)
                                {
                                    log("dont retry i=" + i);
                                    break;
                                }
                                else
                                {
                                    try
                                    {
                                        Thread.sleep(2000L);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        log("PauseEvent interrupted" + e);
                                    }
                                    ++i;
                                    // Undoes the isCancelled set by the failed attempt so the next
                                    // read loop can run.
                                    isCancelled = false;
                                }

                            } while (i <= tryTimes && isRetry);

                            // Nothing is reported if a pause or cancel came in while the attempts
                            // ran.
                            if (!isStop)
                            {
                                if (updateFile == null)
                                {
                                    // All attempts failed: code 0 posts the failure notice and
                                    // stops the service, and the ongoing notification 1000 is
                                    // removed.
                                    Message.obtain(updateHandler, 0).sendToTarget();
                                    updateNotificationManager.cancel(1000);
                                }
                                else
                                {
                                    log("Server MD5:" + fileMD5);
                                    // The check runs only when the server supplied a sum. A
                                    // mismatch deletes the file so a later download starts from
                                    // zero instead of resuming the bad bytes. md5sum returns null
                                    // on a read error, which also counts as a mismatch.
                                    if (!TextUtils.isEmpty(fileMD5))
                                    {
                                        String downloadFileMd5 = md5sum(updateFile);
                                        log("Check MD5:" + downloadFileMd5);
                                        if (!fileMD5.equals(downloadFileMd5))
                                        {
                                            updateFile.delete();
                                            Message.obtain(updateHandler, 4).sendToTarget();
                                            updateNotificationManager.cancel(1000);
                                            return;
                                        }
                                    }
                                    // Code 1 posts the success notice and stops the service.
                                    Message.obtain(updateHandler, 1).sendToTarget();
                                }
                            }
                        }
                    }).start();
                }
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // One RemoteViews is reused for every progress refresh and for the paused state.
        mRv = new RemoteViews(getPackageName(), R.layout.updatedownload_running);
        mPauseIntent = new Intent("com.android.osupdate.update.pause");
        mCancelIntent = new Intent("com.android.osupdate.update.start");
        // Both actions go to mIntentReceiver; the permission passed to registerReceiver limits
        // which senders it accepts.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.android.osupdate.update.start");
        commandFilter.addAction("com.android.osupdate.update.pause");
        // only this app (the notification's buttons, UpdateDownloadActivity) may pause or cancel
        registerReceiver(mIntentReceiver, commandFilter, "com.sydetia.update.permission.DOWNLOAD_CONTROL", null);

        updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A flag still true at creation means a transfer was cut off, because it is set before
        // each download call and cleared after it.
        isRunning = getDownloadServiceState();
        log("onCreate isServiceRunning " + isRunning);
        if (isRunning)
        {
            // a previous download was interrupted: report it as failed
            saveDownloadServiceState(false);
            Message.obtain(updateHandler, 0).sendToTarget();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate; removing code 2 stops the refresh loop from
        // posting to the notification after destruction.
        unregisterReceiver(mIntentReceiver);
        updateHandler.removeMessages(2);
        log("onDestroy isServiceRunning " + getDownloadServiceState());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent comes from a system restart of a sticky service; with no file name to work
        // from, the service asks not to be restarted.
        if (intent == null)
        {
            log("intent == null");
            return Service.START_NOT_STICKY;
        }
        isDownloading = true;
        isStop = false;
        // A cancel intent only clears the running flag and starts no thread.
        isCancelled = intent.getBooleanExtra("download_cancel", false);
        log("onStartCommand: isCancelled=" + isCancelled);
        if (!isCancelled)
        {
            fileName = intent.getStringExtra("download_name");
            // Stays -1 when the extra is missing.
            fileSize = intent.getIntExtra("download_size", -1);
            fileMD5 = intent.getStringExtra("download_md5");
            // this download replaces an interrupted one: drop onCreate's failure report, which would stop the service
            updateHandler.removeMessages(0);
            // Code 3 builds the ongoing notification and puts the service in the foreground under
            // id 1000, the same id the progress refresh updates.
            Message.obtain(updateHandler, 3).sendToTarget();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Same ten-attempt loop as in resume, with the same flag bracketing and
                    // refresh removal around each download call.
                    int i = 1;
                    int tryTimes = 10;
                    do
                    {
                        log("retry i=" + i);
                        saveDownloadServiceState(true);
                        updateFile = download(fileName);
                        saveDownloadServiceState(false);
                        updateHandler.removeMessages(2);
                        if (updateFile != null)
                        {
                            log("dont retry i=" + i);
                            break;
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(2000L);
                            }
                            catch (InterruptedException e)
                            {
                                log("PauseEvent interrupted" + e);
                            }
                            ++i;
                            isCancelled = false;
                        }

                    } while (i <= tryTimes && isRetry);

                    if (!isStop)
                    {
                        // Every attempt failed: the failure notice is posted and the service
                        // stops.
                        if (updateFile == null)
                            Message.obtain(updateHandler, 0).sendToTarget();
                        else
                        {
                            log("Server MD5:" + fileMD5);
                            // A mismatch deletes the file and posts code 4; a missing server sum
                            // skips the check.
                            if (!TextUtils.isEmpty(fileMD5))
                            {
                                String downloadFileMd5 = md5sum(updateFile);
                                log("Check MD5:" + downloadFileMd5);
                                if (!fileMD5.equals(downloadFileMd5))
                                {
                                    updateFile.delete();
                                    Message.obtain(updateHandler, 4).sendToTarget();
                                    return;
                                }
                            }
                            Message.obtain(updateHandler, 1).sendToTarget();
                        }
                    }
                }
            }).start();
        }
        else
        {
            saveDownloadServiceState(false);
        }
        // super returns START_STICKY on current targets, so the system may restart the service
        // with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the flag is on disk before the transfer starts; it is called
     * from worker threads.
     */
    private void saveDownloadServiceState(boolean isDownload)
    {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sh.edit();
        editor.putBoolean("download_running", isDownload);
        editor.commit();
    }

    /**
     * Reads false when the flag was never written.
     */
    private boolean getDownloadServiceState()
    {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
        return sh.getBoolean("download_running", false);
    }

    /**
     * Built while the service is constructed on the main thread, so all notification changes and
     * stopSelf run there; worker threads only post the codes.
     */
    private Handler updateHandler = new Handler()
    {
        // Byte count at the previous refresh; the difference over one second gives the speed.
        private int preTotalSize;
        private Intent updateIntent;
        private PendingIntent updatePendingIntent;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 3: // download started
                {
                    // Tapping the ongoing notification opens UpdateDownloadActivity.
                    updateIntent = new Intent(UpdateDownloadService.this, UpdateDownloadActivity.class);
                    updatePendingIntent = PendingIntent.getActivity(UpdateDownloadService.this, 0, updateIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    updateNotification = new Notification();
                    updateNotification.icon = R.drawable.remote_update;
                    updateNotification.tickerText = getString(R.string.notify_download_running);
                    updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                    updateNotification.setLatestEventInfo(UpdateDownloadService.this, getString(R.string.app_name),
                            getString(R.string.notify_download_running), updatePendingIntent);
                    // startForeground ties notification 1000 to the service. The ticker is cleared
                    // afterwards so later notify calls on the same object do not show it again.
                    startForeground(1000, updateNotification);
                    updateNotification.tickerText = null;
                    break;
                }
                case 2: // download running, refreshed every second
                {

                    Log.e("devtrace", "-----DOWNLOAD_RUNNING" + isDownloading + "isRunning" + isRunning);

                    // The two PendingIntents share request code 0 but carry different actions, so
                    // they stay separate broadcasts.
                    PendingIntent ButtonIntentPause = PendingIntent.getBroadcast(UpdateDownloadService.this, 0,
                            mPauseIntent, 0);
                    PendingIntent ButtonIntentCancel = PendingIntent.getBroadcast(UpdateDownloadService.this, 0,
                            mCancelIntent, 0);

                    mRv.setTextViewText(R.id.tv_remote_app_name, getString(R.string.app_name));
                    // The speed is the byte growth since the last refresh, which comes one second
                    // earlier, e.g. 3,000,000 - 2,800,000 shows formatSize(200000) + "/S".
                    mRv.setTextViewText(
                            R.id.tv_remote_download_rate,
                            getString(R.string.notify_download_rate, totalSize * 100L / fileSize + "%",
                                    UpdateUtil.formatSize(totalSize - preTotalSize) + "/S"));
                    mRv.setImageViewResource(R.id.iv_remote_icom, R.drawable.remote_update);
                    mRv.setOnClickPendingIntent(R.id.ib_cancel, ButtonIntentCancel);
                    mRv.setOnClickPendingIntent(R.id.ib_switch, ButtonIntentPause);
                    updateNotification.contentView = mRv;
                    updateNotification.contentIntent = ButtonIntentPause;
                    // The play icon marks the running state; the pause branch of the receiver
                    // swaps it.
                    mRv.setImageViewResource(R.id.ib_switch, R.drawable.img_notify_play);
                    updateNotificationManager.notify(1000, updateNotification);

                    preTotalSize = totalSize;
                    // Reposts itself every second until a cancel, pause or finished attempt
                    // removes code 2.
                    updateHandler.sendEmptyMessageDelayed(2, 1000L);
                    break;
                }
                case 1: // download succeeded
                {
                    // Success uses id 1001, apart from the ongoing 1000, so the notice remains
                    // after the service stops. Tapping it starts the activity for this action with
                    // the file URI and the low-power and low-space flags.
                    Intent updateIntent = new Intent("com.zowee.update.REBOOT");
                    updateIntent.setData(Uri.fromFile(updateFile));
                    updateIntent.putExtra("LowPower",UpdateDialog.isLowPower());
                    updateIntent.putExtra("LowSpace",UpdateDialog.isLowSpace(updateFile.getPath()));
                    PendingIntent updatePendingIntent = PendingIntent.getActivity(UpdateDownloadService.this, 0,
                            updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification dialogNotification = new Notification();
                    dialogNotification.defaults = Notification.DEFAULT_SOUND;
                    dialogNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    dialogNotification.icon = R.drawable.remote_update;
                    dialogNotification.tickerText = getString(R.string.notify_download_success);
                    dialogNotification.setLatestEventInfo(UpdateDownloadService.this, getString(R.string.app_name),
                            getString(R.string.notify_download_success), updatePendingIntent);
                    updateNotificationManager.notify(1001, dialogNotification);
                    // The file path is recorded through UpdateUtil before the service stops.
                    UpdateUtil.saveUpdate(UpdateDownloadService.this, updateFile.getPath());
                    UpdateDownloadService.this.stopSelf();
                    break;
                }
                case 0: // download failed
                {
                    // The percentage is added only if bytes arrived, e.g. 4,000,000 of 16,000,000
                    // gives " (25%)".
                    Intent errorIntent = new Intent(UpdateDownloadService.this, UpdateDialog.class);
                    PendingIntent errorPendingIntent = PendingIntent.getActivity(UpdateDownloadService.this, 0,
                            errorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification errorNotification = new Notification();
                    errorNotification.defaults = Notification.DEFAULT_SOUND;
                    errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    errorNotification.icon = R.drawable.remote_update;
                    errorNotification.tickerText = getString(R.string.notify_download_error);
                    errorNotification.setLatestEventInfo(
                            UpdateDownloadService.this,
                            getString(R.string.app_name)
                                    + (totalSize > 0 ? " (" + totalSize * 100L / fileSize + "%)" : ""),
                            getString(R.string.notify_download_error), errorPendingIntent);
                    updateNotificationManager.notify(1001, errorNotification);
                    UpdateDownloadService.this.stopSelf();
                    break;
                }
                case 4: // MD5 check failed
                {
                    // Same form as the failure notice, with the checksum error text; the bad file
                    // was already deleted by the worker.
                    Intent checkMd5Intent = new Intent(UpdateDownloadService.this, UpdateDialog.class);
                    PendingIntent checkMd5PendingIntent = PendingIntent.getActivity(UpdateDownloadService.this, 0,
                            checkMd5Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification checkMd5Notification = new Notification();
                    checkMd5Notification.defaults = Notification.DEFAULT_SOUND;
                    checkMd5Notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    checkMd5Notification.icon = R.drawable.remote_update;
                    checkMd5Notification.tickerText = getString(R.string.notify_check_error);
                    checkMd5Notification.setLatestEventInfo(UpdateDownloadService.this, getString(R.string.app_name),
                            getString(R.string.notify_check_error), checkMd5PendingIntent);
                    updateNotificationManager.notify(1001, checkMd5Notification);
                    UpdateDownloadService.this.stopSelf();
                    break;
                }
                // Any other code stops the service.
                default:
                    UpdateDownloadService.this.stopSelf();
            }
        }
    };

    /**
     * Returns the file when it is complete or when a pause ended the read loop without error;
     * returns null when the path leaves the save directory, on an exception, or on a cancel.
     */
    private File download(String fileName)
    {
        // Cleared first so only an exception below asks for another attempt.
        isRetry = false;
        file = new File(UpdateUtil.PATH_SAVE_DIR + fileName);
        try
        {
            // The name from the intent is joined to the save directory; a name such as "../x" that
            // resolves outside it is refused.
            if (!isInsideSaveDir(file))
            {
                log("file path outside save dir: " + file.getPath());
                return null;
            }
        }
        catch (IOException e)
        {
            log("resolve file path error " + e);
            return null;
        }
        // A file already at the expected length is returned with no network access; a shorter one
        // is resumed from its length.
        if (file.exists())
        {
            totalSize = (int) file.length();
            if (totalSize == fileSize)
            {
                return file;
            }
        }
        else
        {
            totalSize = 0;
        }

        String urlstr = UpdateUtil.getDownloadUrl(UpdateDownloadService.this) + "/" + fileName;
        log("download file: " + urlstr);
        HttpURLConnection conn = null;
        FileOutputStream os = null;
        InputStream is = null;
        int readsize = 0;
        // 0x19000 is 102,400 bytes read per chunk.
        byte[] buffer = new byte[0x19000];

        log("file path to save:" + file.getPath());
        // Creates the save directory if needed.
        file.getParentFile().mkdirs();

        try
        {
            URL url = new URL(urlstr);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "PacificHttpClient");
            if (file.exists())
            {
                // resume a partial download
                log("file already readsize:" + totalSize);
                // The Range header asks for everything from totalSize on. Only a 206 reply is
                // accepted; any other code throws, which marks the attempt for a retry. The stream
                // then opens in append mode.
                conn.setRequestProperty("RANGE", "bytes=" + totalSize + "-");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(20000);
                log("file append download response code:" + conn.getResponseCode());

                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                {
                    throw new Exception("Don't support file append download");
                }
                os = new FileOutputStream(file, true);
            }
            else
            {
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(20000);
                log("normal download response code:" + conn.getResponseCode());
                // Only 404 is rejected here; for other error codes getInputStream throws.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    throw new Exception("404 error!");
                }

                file.createNewFile();
                os = new FileOutputStream(file);
            }
            is = conn.getInputStream();
            // Starts the one-second progress refresh.
            Message.obtain(updateHandler, 2).sendToTarget();

            // Stops at end of stream, on cancel or on pause. Each chunk is flushed before
            // totalSize grows, so the file length stays in step for a later resume.
            while ((readsize = is.read(buffer)) > 0 && !isCancelled && isDownloading)
            {
                os.write(buffer, 0, readsize);
                os.flush();
                totalSize += readsize;
            }
        }
        catch (Exception e)
        {
            log("downloadFile " + e);
            // An exception ends the attempt as failed and asks the loop to retry.
            isCancelled = true;
            isRetry = true;
        }
        finally
        {
            // Each close runs on its own, so a failure closing one still lets the other close and
            // the connection disconnect.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    log("close os error " + e);
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e1)
                {
                    log("close is error " + e1);
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        // A cancel or an error gives null; otherwise the file, complete or paused.
        return isCancelled ? null : file;
    }

    private static void log(String msg)
    {
        Log.d("UpdateDownloadService", msg);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator makes a sibling
     * directory whose name only starts with the base fail the prefix test. A null or empty save
     * directory means the current directory.
     */
    private static boolean isInsideSaveDir(File target) throws IOException
    {
        String dir = UpdateUtil.PATH_SAVE_DIR;
        String base = new File(dir == null || dir.isEmpty() ? "." : dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For byte -93, -93 >> 4 is -6
     * and & 0x0F gives 10, "a"; -93 & 0x0F gives 3, so "a3". The mask removes the sign bits the
     * shift carries in.
     */
    private static String bytesToHexString(byte[] src)
    {
        if (src == null)
        {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (int i = 0; i < src.length; i++)
        {
            int v = src[i] >> 4 & 0x0F;
            stringBuilder.append("0123456789abcdef".charAt(v));
            v = src[i] & 0x0F;
            stringBuilder.append("0123456789abcdef".charAt(v));
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the file in 102,400-byte chunks and returns the MD5 as 32 lowercase hex digits, or
     * null on any exception, such as a missing file.
     */
    public static String md5sum(File filename)
    {
        InputStream fis;
        byte[] buffer = new byte[0x19000];
        int numRead = 0;
        MessageDigest complete;
        try
        {
            fis = new FileInputStream(filename);
            complete = MessageDigest.getInstance("MD5");
            while ((numRead = fis.read(buffer)) > 0)
            {
                complete.update(buffer, 0, numRead);
            }
            fis.close();
            return bytesToHexString(complete.digest());
        }
        catch (Exception e)
        {
            Log.d("UpdateDownloadService", "md5sum file Erro", e);
            return null;
        }
    }

}
