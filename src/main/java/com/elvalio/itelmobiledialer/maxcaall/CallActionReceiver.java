/*
 * Turns the provider's call events into call-screen changes and runs a per-second timer on a
 * handler. The count sits in a static field, so a connect resets it before the first tick.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.elvalio.itelmobiledialer.media.MediaState;

import java.util.Locale;

/**
 * Call events from the dialer ("from_dialer" extra): connected, ended and link_quality.
 * Connected starts a mm:ss call timer counted in MediaState.counter; ended stops it.
 */
class CallActionReceiver extends BroadcastReceiver {
    private final CallFrameGUIActivity activity;
    // built with the activity, so on the UI thread
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Once the screen is finishing, the tick is not posted again, which ends the loop.
            if (activity.isFinishing()) {
                return;
            }
            // Reads and then increments, so the first tick shows 00:00; a count of 75 shows 01:15.
            int seconds = MediaState.counter++;
            activity.timerTextView.setText(String.format(Locale.US, "%02d:%02d",
                    seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000L);
        }
    };

    CallActionReceiver(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("from_dialer");
        if ("connected".equals(event)) {
            activity.statusTextView.setText(R.string.connected);
            activity.showOutgoingState();
            activity.qualityBar.setVisibility(View.VISIBLE);
            // Dropping any queued tick before posting keeps a single loop when connected arrives
            // twice; two loops would add two to the count each second.
            handler.removeCallbacks(tick);
            MediaState.counter = 0;
            handler.post(tick);
        } else if ("ended".equals(event)) {
            // Only the tick is cancelled; the counter keeps the call's final length until the next
            // connect.
            handler.removeCallbacks(tick);
            activity.hideQualityBar();
        } else if ("link_quality".equals(event)) {
            activity.updateLinkQuality();
        }
    }
}
