/*
 * Listens for connectivity broadcasts and, when a network becomes connected, checks the update
 * server on a background handler thread. If the configured period in days has passed since the
 * last notification, it fetches the update list with up to three attempts. When updates exist, it
 * posts a notification that opens RemoteActivity and records the time. The period and the
 * last-notify time live in the preferences managed by UpdateUtil.
 */
package com.sydetia.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;

public class UpdateNotifyReceiver extends BroadcastReceiver {

    /**
     * One HandlerThread is started when the class loads and serves every receiver instance, so
     * posted checks run one at a time off the main thread.
     */
    private static Handler mHandler;

    static {
        HandlerThread thr = new HandlerThread("Open browser download async");
        thr.start();
        mHandler = new Handler(thr.getLooper());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        doUpdateNotify(context);
                    }
                };
                mHandler.post(worker);
            }
        }
    }

    private synchronized void doUpdateNotify(Context context) {
        long currTime = System.currentTimeMillis()/1000;
        long lastDate = UpdateUtil.getLastUpdateNotifyDate(context);
        long period = UpdateUtil.getUpdatePeriod(context);
        // Converts days to seconds: a period of 7 becomes 604800, which is compared with the
        // seconds since the last notification.
        period = period * 24 * 60 * 60;
        long interval = currTime - lastDate;
        List<UpdateInfo> updateInf = null;
        // A period of 0 turns checks off. A negative interval, meaning the clock is now before the
        // stored time, forces a check.
        if (period != 0 && (interval > period || interval < 0)) {
            // The loop stops early once a fetch returns a list; null means the fetch failed.
            for (int i=0; i<3 && updateInf == null; ++i) {
                updateInf = UpdateUtil.getUpdateInfo(UpdateUtil.getServerUrl(context));
            }

            if (updateInf == null) {
                Log.d("UpdateNotifyReceiver", "updateInf == null");
            } else if (!updateInf.isEmpty()){
                for (UpdateInfo update:updateInf) {
                    Log.d("UpdateNotifyReceiver", "update="+update.toString());
                }
                sendNotification(context);
                // The time is saved only after a notification, so failed or empty checks repeat at
                // the next connection.
                UpdateUtil.setLastUpdateNotifyDate(context, currTime);
            }
        } else {
            Log.d("UpdateNotifyReceiver", "no need to update.");
        }
    }

    private void sendNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification(R.drawable.icon,
                context.getString(R.string.update_nft_title), System.currentTimeMillis());
        n.setLatestEventInfo(context, context.getString(R.string.update_nft_title),
                context.getString(R.string.update_nft_text),
                PendingIntent.getActivity(context, 0, new Intent(context, RemoteActivity.class), 0));
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id makes a new notification replace any earlier update notification instead of
        // stacking.
        nm.notify(R.string.update_nft_title, n);
    }
}
