/*
 * Sets the handle to the platform's up-arrow drawable when the drawer closes; it touches neither
 * the dialpad view nor any call state.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.widget.SlidingDrawer;

/**
 * Drawer closed: the drawer hides the dialpad itself, the handle points up to open it.
 */
class DialpadCloseListener implements SlidingDrawer.OnDrawerCloseListener {
    private final CallFrameGUIActivity activity;

    DialpadCloseListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed() {
        activity.handle.setImageResource(android.R.drawable.arrow_up_float);
    }
}
