/*
 * Follows its parent's flow, but never asks again to enable the adapter, and a missing headset
 * sets bluetoothPending instead of doing nothing.
 */
package com.elvalio.itelmobiledialer.maxcaall;

/**
 * Runs after the user enabled the adapter. A headset may take a while to reconnect, so without
 * one yet bluetoothPending makes onResume try once more.
 */
class HeadsetServiceListenerAfterEnable extends HeadsetServiceListener {

    HeadsetServiceListenerAfterEnable(CallFrameGUIActivity activity) {
        super(activity);
    }

    @Override
    void adapterOff() {
    }

    @Override
    void noHeadset() {
        activity.bluetoothPending = true;
    }
}
