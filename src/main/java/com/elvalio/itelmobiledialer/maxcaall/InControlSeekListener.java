/*
 * Handles the incoming control seek bar: every change, whether from the user or from code, updates
 * the screen's labels and inControlLevel; touch start and stop do nothing.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.SeekBar;

/**
 * Moves the highlight to the label of the chosen level and keeps the level.
 */
class InControlSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final CallFrameGUIActivity activity;

    InControlSeekListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The reset comes first, so only the new level's label stays highlighted.
        activity.resetControlLabel(bar);
        activity.highlightControlLabel(bar, progress);
        activity.inControlLevel = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
