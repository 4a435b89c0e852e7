/*
 * Works as InControlSeekListener does, for the outgoing control bar: every progress change, from
 * the user or from code, refreshes its labels and stores outControlLevel.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.SeekBar;

/**
 * Moves the highlight to the label of the chosen level and keeps the level.
 */
class OutControlSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final CallFrameGUIActivity activity;

    OutControlSeekListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Resetting before highlighting leaves exactly the chosen level's label marked.
        activity.resetControlLabel(bar);
        activity.highlightControlLabel(bar, progress);
        activity.outControlLevel = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
