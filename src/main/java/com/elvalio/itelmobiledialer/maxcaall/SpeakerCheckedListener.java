/*
 * Passes the speaker toggle's checked state unchanged to the call screen's setSpeakerOn; it keeps
 * no state and ignores which button fired.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.CompoundButton;

class SpeakerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CallFrameGUIActivity activity;

    SpeakerCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.setSpeakerOn(isChecked);
    }
}
