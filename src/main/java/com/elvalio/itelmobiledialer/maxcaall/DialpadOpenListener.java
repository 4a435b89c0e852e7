/*
 * Counterpart of DialpadCloseListener for an opening drawer: it flips the handle to the platform's
 * down arrow and makes dialpadContent visible.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Drawer opened: the dialpad shows and the handle points down to close it.
 */
class DialpadOpenListener implements SlidingDrawer.OnDrawerOpenListener {
    private final CallFrameGUIActivity activity;

    DialpadOpenListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened() {
        activity.handle.setImageResource(android.R.drawable.arrow_down_float);
        // Set on every open, so a pad hidden elsewhere comes back whenever the drawer opens.
        activity.dialpadContent.setVisibility(View.VISIBLE);
    }
}
