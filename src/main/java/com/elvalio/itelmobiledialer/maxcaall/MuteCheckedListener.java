/*
 * Passes the mute toggle's checked state unchanged to the call screen's setMuted and keeps no
 * state of its own.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.CompoundButton;

class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CallFrameGUIActivity activity;

    MuteCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.setMuted(isChecked);
    }
}
