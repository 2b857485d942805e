/*
 * Shows a fixed running-download screen and turns its two buttons into broadcasts to the download
 * service: one toggles pause, the other cancels and closes the screen.
 */
package com.sydetia.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Says that a download is running and offers the download notification's two controls.
 */
public class UpdateDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatedownload_running);
        ((TextView) findViewById(R.id.tv_remote_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_remote_download_rate)).setText(R.string.notify_download_running);

        // pause or resume, as the notification's switch does
        findViewById(R.id.ib_switch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendBroadcast(new Intent("com.android.osupdate.update.pause"));
            }
        });
        // the service cancels the download on its "start" action
        findViewById(R.id.ib_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendBroadcast(new Intent("com.android.osupdate.update.start"));
                // Finishing right after the broadcast leaves no screen open for a download that is
                // being cancelled.
                finish();
            }
        });
    }
}
