/*
 * Keeps the parent's headset handling and drops only the enable request, so a disabled adapter
 * leaves the call as it is.
 */
package com.elvalio.itelmobiledialer.maxcaall;

/**
 * The one retry made in onResume: uses a headset if one is connected now, asks for nothing.
 */
class HeadsetServiceListenerOnResume extends HeadsetServiceListener {

    HeadsetServiceListenerOnResume(CallFrameGUIActivity activity) {
        super(activity);
    }

    @Override
    void adapterOff() {
    }
}
