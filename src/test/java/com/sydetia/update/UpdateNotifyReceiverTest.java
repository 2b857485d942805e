/*
 * Checks that a network connection triggers an update check and notification only once the stored
 * last-notify time is older than the update period. connect() fakes a connected Wi-Fi broadcast
 * and then drains both the main looper and the receiver's static worker Handler, so all the
 * receiver's work is done before any assertion runs. Times are kept in seconds, and a period of 1
 * behaves as 24 hours: 23 hours since the last notify is too soon, while 25 hours is enough.
 */
package com.sydetia.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class UpdateNotifyReceiverTest extends AppTest {

    /** Sends the system's connectivity broadcast and waits for the receiver's worker thread. */
    private void connect() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // The broadcast is delivered on the main looper first, and the receiver hands its work to
        // the worker looper that is drained next.
        idle();
        Handler worker = ReflectionHelpers.getStaticField(UpdateNotifyReceiver.class, "mHandler");
        shadowOf(worker.getLooper()).idle();
    }

    @Test
    public void checksOncePeriodHasPassedAndNotifies() {
        // Stored notify dates are in seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        UpdateUtil.setUpdatePeriod(app, 0);
        connect();
        UpdateUtil.setUpdatePeriod(app, 1);
        UpdateUtil.setLastUpdateNotifyDate(app, now - 23 * 60 * 60);
        connect();
        // Neither the period-0 connect nor the one 23 hours after the last notify reached the
        // server.
        assertTrue(server.requests.isEmpty());
        assertNull(shadowOf(notifications).getNotification(R.string.update_nft_title));

        // 25 hours is past the 24 hours a period of 1 allows, so this connect must fetch the
        // update list.
        UpdateUtil.setLastUpdateNotifyDate(app, now - 25 * 60 * 60);
        connect();
        assertEquals("/updates.xml", server.requests.get(0));
        Notification found = shadowOf(notifications).getNotification(R.string.update_nft_title);
        assertEquals(RemoteActivity.class.getName(),
                shadowOf(found.contentIntent).getSavedIntent().getComponent().getClassName());
        // Notifying stamps the current time, which can be no earlier than now.
        assertTrue(UpdateUtil.getLastUpdateNotifyDate(app) >= now);
    }
}
