/*
 * A Runnable that finishes the given call screen when run, so it can be posted or delayed on a
 * handler.
 */
package com.elvalio.itelmobiledialer.maxcaall;

/**
 * Closes the call screen once the call has ended.
 */
class CallEndedRunnable implements Runnable {
    private final CallFrameGUIActivity activity;

    CallEndedRunnable(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
