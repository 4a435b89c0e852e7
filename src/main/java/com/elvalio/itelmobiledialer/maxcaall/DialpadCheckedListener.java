/*
 * Passes the dialpad toggle's checked state straight to the call screen's setDialpadVisible; the
 * listener keeps no state of its own.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.CompoundButton;

class DialpadCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CallFrameGUIActivity activity;

    DialpadCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.setDialpadVisible(isChecked);
    }
}
