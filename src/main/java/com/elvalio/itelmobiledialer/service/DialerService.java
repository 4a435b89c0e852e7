/*
 * Started and never bound. onCreate registers a local receiver for the call screen, loads the
 * contacts into buddyList on a background thread and creates the SIPProvider, whose constructor
 * starts registration. Launcher requests arrive as start commands, while the receiver maps
 * call-screen actions to provider calls or AudioManager settings. onDestroy unregisters the
 * receiver and stops the provider.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the SIPProvider for as long as it runs, and hands the call screen's actions to it and to
 * the AudioManager. The launcher's requests arrive as start commands with an "action" extra.
 */
public class DialerService extends Service {
    /**
     * Set once the contact load finishes; volatile, so other threads see the finished list.
     */
    public static volatile BuddyList buddyList;
    /**
     * notifyAll on this lock wakes any thread waiting for buddyList to be set.
     */
    public static final Object buddyListLock = new Object();
    /**
     * The numbers last subscribed for presence. SIPProvider drops NOTIFYs for numbers outside this
     * list and compares it with the contacts to detect changes.
     */
    public static List<String> subscribedNumbers;

    private SIPProvider sipProvider;
    private Handler handler;

    /**
     * Local broadcasts are delivered on the main thread. One intent may carry a registration
     * request, a DTMF digit and a from_call action, and each is checked on its own.
     */
    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("start_registration")) {
                sipProvider.startRegistration();
            }
            if (intent.hasExtra("send_dtmf")) {
                sipProvider.sendDtmf(intent.getStringExtra("send_dtmf"));
            }
            String action = intent.getStringExtra("from_call");
            // Without from_call the intent ends here, after any registration or DTMF request has
            // been handled.
            if (action == null) {
                return;
            }
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (action.equals("accept")) {
                sipProvider.acceptCall();
            } else if (action.equals("reject")) {
                sipProvider.endCall();
            } else if (action.equals("start_mute") || action.equals("stop_mute")) {
                // One branch handles both: start_mute passes true and stop_mute false; the speaker
                // pair works the same way.
                audioManager.setMicrophoneMute(action.equals("start_mute"));
            } else if (action.equals("start_speaker") || action.equals("stop_speaker")) {
                audioManager.setSpeakerphoneOn(action.equals("start_speaker"));
            } else if (action.equals("start_bluetooth")) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread here, so showMessage's toasts are always posted to the main
        // looper.
        handler = new Handler();
        // Listens only on the app's local broadcasts, for the call screen's intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.maxcaallguiintent"));
        // The contact query runs off the main thread, so the provider may be created before the
        // list is set.
        new Thread("BuddyList") {
            @Override
            public void run() {
                buddyList = BuddyList.load(DialerService.this);
                synchronized (buddyListLock) {
                    buddyListLock.notifyAll();
                }
            }
        }.start();
        try {
            sipProvider = new SIPProvider(this);
        } catch (SocketException e) {
            Log.e("DialerService", "No signalling socket", e);
            // Without a socket the service stops itself; sipProvider stays null, which
            // onStartCommand checks.
            stopSelf();
        }
        Log.i("DialerService", "started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may pass a null intent, and the launcher's first start has no action;
        // both cases do nothing.
        String action = intent == null ? null : intent.getStringExtra("action");
        if (sipProvider != null && action != null) {
            if (action.equals("call")) {
                sipProvider.call(intent.getStringExtra("number"));
            } else if (action.equals("sms")) {
                sipProvider.sendSms(intent.getStringExtra("number"), intent.getStringExtra("text"));
            } else if (action.equals("balance")) {
                sipProvider.checkBalance();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        if (sipProvider != null) {
            sipProvider.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Shows the text to the user from any thread. */
    public void showMessage(final String text) {
        Log.i("DialerService", text);
        // Logged on the calling thread, but shown through the main-thread handler, because a toast
        // needs a looper thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The phone's contacts that have numbers; each number with its contacts' names as aliases. */
    public static final class BuddyList {
        /**
         * Maps each number to display names; a number shared by several contacts collects every
         * name.
         */
        private final Map<String, List<String>> names = new HashMap<String, List<String>>();

        public static BuddyList load(Context context) {
            BuddyList list = new BuddyList();
            Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Keeps only digits, +, * and #, so "+49 30 1234-5" becomes "+493012345" and
                    // differently formatted copies share one key.
                    String number = c.getString(0).replaceAll("[^0-9+*#]", "");
                    // The first sighting adds an empty list, so a nameless contact's number still
                    // appears in getNumbers.
                    if (!list.names.containsKey(number)) {
                        list.names.put(number, new ArrayList<String>());
                    }
                    if (c.getString(1) != null) {
                        list.names.get(number).add(c.getString(1));
                    }
                }
                c.close();
            }
            return list;
        }

        public List<String> getNames(String number) {
            return names.get(number);
        }

        public Set<String> getNumbers() {
            // Returns the map's live key set, not a copy; SIPProvider compares it with
            // subscribedNumbers.
            return names.keySet();
        }
    }
}
