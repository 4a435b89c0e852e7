/*
 * Receives the Bluetooth headset profile proxy and records it, and the Bluetooth state, on the
 * call screen. Each of the three outcomes leads to adapterOff, to noHeadset, or to a
 * start_bluetooth action for the service. The two hooks let subclasses change what happens on a
 * later attempt.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.Toast;

/**
 * Headset profile listener of an incoming call. Keeps the proxy, sets bluetoothState (0 adapter
 * off, 1 on without a headset, 2 headset connected) and moves the call audio to a connected
 * headset. With the adapter off it asks the user to enable it; onActivityResult goes on from there.
 */
class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
    final CallFrameGUIActivity activity;

    HeadsetServiceListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Other profiles are ignored, so only a headset proxy is ever cast and stored.
        if (profile != BluetoothProfile.HEADSET) {
            return;
        }
        // Stored before the adapter check, so the proxy is kept even when the adapter is off.
        activity.bluetoothHeadset = (BluetoothHeadset) proxy;
        if (!activity.bluetoothAdapter.isEnabled()) {
            activity.bluetoothState = 0;
            adapterOff();
        } else if (proxy.getConnectedDevices().isEmpty()) {
            activity.bluetoothState = 1;
            noHeadset();
        } else {
            activity.bluetoothState = 2;
            Toast.makeText(activity, activity.getString(R.string.bluetooth_on),
                    Toast.LENGTH_LONG).show();
            // The service handles start_bluetooth by starting SCO and switching call audio onto
            // it.
            activity.sendCallAction("from_call", "start_bluetooth");
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            // Dropping the proxy and returning to state 0 keeps the screen from holding a
            // disconnected proxy.
            activity.bluetoothHeadset = null;
            activity.bluetoothState = 0;
        }
    }

    void adapterOff() {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                CallFrameGUIActivity.BT_REQUEST);
    }

    /**
     * Empty here; HeadsetServiceListenerAfterEnable overrides it to set bluetoothPending.
     */
    void noHeadset() {
    }
}
