/*
 * Drives the in-call screen: it shows caller details, accept/decline or end-call buttons, a DTMF
 * dialpad, mute/speaker toggles, gain sliders and a link-quality indicator, and it turns each user
 * action into a local broadcast. Control leaves the screen only through sendCallAction, which
 * posts an intent with a key ("from_call" or "send_dtmf") and a value; call events come back
 * through a receiver registered in onCreate and removed in onDestroy. The proximity sensor blanks
 * the layout while something covers the screen. A wake lock, a Wi-Fi lock and screen/keyguard
 * window flags keep the device awake for the call, and onDestroy releases them.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppLifecycle;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.media.MediaSettings;
import com.elvalio.itelmobiledialer.media.MediaState;
import com.elvalio.itelmobiledialer.media.PacketStatistics;

public class CallFrameGUIActivity extends Activity implements SensorEventListener {
    /**
     * Static, so it keeps its value after this screen is destroyed; onCreate sets it to false and
     * setSpeakerOn keeps it in step with the speaker broadcast sent.
     */
    public static volatile boolean isSpeakerOn;

    LinearLayout qualityBar;
    TextView linkQualityText;
    ImageView linkQualityImage;
    private ImageView soundControlButton;
    private ViewGroup soundControlPanel;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    ImageView handle;
    private LinearLayout endCallButtonSpace;
    private LinearLayout acceptDeclineButtonSpace;
    TextView statusTextView;
    TextView timerTextView;
    private TextView numberTextView;
    private TextView nameTextView;
    private TextView enterNumber;
    private ImageView contactImage;
    private ToggleButton muteButton;
    private ToggleButton speakerButton;
    private ToggleButton dialpadButton;
    RelativeLayout dialpadContent;
    private LinearLayout muteButtonBack;
    private LinearLayout speakerButtonBack;
    private SeekBar inControlSeekBar;
    private SeekBar outControlSeekBar;

    /**
     * The volume stream in use before this screen changed it to the ring or voice-call stream;
     * onDestroy puts it back.
     */
    private int previousVolumeStream;
    int inControlLevel;
    int outControlLevel;
    DtmfTonePlayer dtmfTonePlayer;
    PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Handler handler;
    private int screenMode = 1;
    BluetoothAdapter bluetoothAdapter = null;
    private BluetoothProfile.ServiceListener bluetoothServiceListener;
    boolean bluetoothPending = false;
    int bluetoothState = 0;
    private BluetoothDevice bluetoothDevice = null;
    private boolean soundPanelOpen = false;
    static final int BT_REQUEST = 100;
    /**
     * Resource names of the gain labels currently shown green; they start at level 1, and
     * resetControlLabel turns the named label white again before another is highlighted.
     */
    String inControlId = "in_control_1";
    String outControlId = "out_control_1";

    int quality = 0;
    /**
     * Integer divisor applied to the lost-packet count in updateLinkQuality.
     */
    private final int lostPacketDivisor = 5;

    BluetoothHeadset bluetoothHeadset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shared static state from the previous call is cleared first, so the speaker flag,
        // quality and media mode start from zero for every call screen.
        super.onCreate(savedInstanceState);
        isSpeakerOn = false;
        quality = 0;
        MediaSettings.mode = 0;
        MediaState.counter = 0;
        // Saved before either direction branch below switches the stream.
        previousVolumeStream = this.getVolumeControlStream();
        setContentView(R.layout.eg_callframe);
        handler = new Handler();

        qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
        qualityBar.setVisibility(View.GONE);

        linkQualityText = (TextView) findViewById(R.id.link_quality);
        linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

        soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
        soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);
        dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
        handle = (ImageView) findViewById(R.id.handle);
        // The drawer, toggle and seek-bar listeners each receive this activity and call back into
        // its package-private methods such as setMuted, setSpeakerOn and setDialpadVisible.
        dialpadDrawer.setOnDrawerOpenListener(new DialpadOpenListener(this));
        dialpadDrawer.setOnDrawerCloseListener(new DialpadCloseListener(this));

        endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
        acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);
        statusTextView = (TextView) findViewById(R.id.statustview);
        timerTextView = (TextView) findViewById(R.id.timertview);
        numberTextView = (TextView) findViewById(R.id.numtview);
        nameTextView = (TextView) findViewById(R.id.nametview);
        enterNumber = (TextView) findViewById(R.id.enternumber);
        contactImage = (ImageView) findViewById(R.id.contact_image);

        muteButton = (ToggleButton) findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteCheckedListener(this));

        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new SpeakerCheckedListener(this));

        dialpadContent = (RelativeLayout) findViewById(R.id.dialpalContent);

        dialpadButton = (ToggleButton) findViewById(R.id.dialpad_button);
        dialpadButton.setOnCheckedChangeListener(new DialpadCheckedListener(this));

        muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
        speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);

        inControlSeekBar = (SeekBar) findViewById(R.id.in_control);
        inControlSeekBar.setOnSeekBarChangeListener(new InControlSeekListener(this));

        outControlSeekBar = (SeekBar) findViewById(R.id.out_control);
        outControlSeekBar.setOnSeekBarChangeListener(new OutControlSeekListener(this));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            muteButtonBack.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
            muteButtonBack.setVisibility(View.VISIBLE);
        }

        dtmfTonePlayer = new DtmfTonePlayer();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Accept/decline is the default; an outgoing call swaps it for the end-call button in
        // showOutgoingState.
        acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
        endCallButtonSpace.setVisibility(View.GONE);
        // callActionReceiver is a field initializer, so it already exists when it is registered
        // here; onDestroy unregisters the same instance.
        LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).registerReceiver(callActionReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // A missing extra, or one that is neither "incoming" nor "outgoing", leaves the status
        // text unset and the accept/decline buttons showing.
        String direction = getIntent().getStringExtra("from_dialer");
        if (direction != null) {
            if (direction.compareTo("incoming") == 0) {
                statusTextView.setText(getString(R.string.incoming_call));
                this.setVolumeControlStream(AudioManager.STREAM_RING);
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(
                        View.VISIBLE);
                // Only incoming calls ask for the Bluetooth headset profile here.
                requestBluetoothHeadset();
            } else if (direction.compareTo("outgoing") == 0) {
                statusTextView.setText(getString(R.string.calling));
                showOutgoingState();
            }
        }

        String number = getIntent().getStringExtra("number");
        numberTextView.setText(number);
        // If the contacts lookup finds no name, a number equal to the SIP support extension
        // (compared ignoring case) gets a fixed label and every other number gets the "unknown"
        // string.
        String name = ContactLookup.getContactName(this, number); // check contact name
        if (name == null) {
            if (SIPProvider.getInstance().SUPPORT_EXTENSION.equalsIgnoreCase(number)) {
                name = "Acme Voice Support";
            } else {
                name = getString(R.string.unknown);
            }
        }
        nameTextView.setText(name);
        // The contact bitmap is preferred, then a photo URI; when neither exists the image from
        // the layout stays.
        Bitmap photo = ContactLookup.getContactPhoto(this, number);
        if (photo == null) {
            Uri uri = ContactLookup.getContactPhotoUri(this, number);
            if (uri != null) {
                contactImage.setImageURI(uri);
            }
        } else {
            contactImage.setImageBitmap(photo);
        }
        final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        try {
            // If the lock cannot be created the exception is swallowed and wakeLock stays null;
            // the null checks below and in onDestroy then skip acquiring and releasing it.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
        } catch (Exception e) {

        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // When the screen was opened from a dialog with "fromDialogue" set, the call is accepted
        // at once by broadcasting "accept", before the sensor listener and locks are set up.
        if (getIntent().getBooleanExtra("fromDialogue", false)) {
            acceptCall();
        }
        // Sensor events are delivered on the handler created above, so onSensorChanged runs on the
        // UI thread and can touch the views directly.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        // These flags turn the screen on, show the call over the lock screen, keep the screen on
        // and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // A failure here is logged and wifiLock stays null, so onDestroy skips releasing it.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
    }

    @Override
    protected void onDestroy() {
        this.setVolumeControlStream(previousVolumeStream);
        LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).unregisterReceiver(callActionReceiver);

        // A mute started from this screen is cleared on the way out by the same "stop_mute"
        // broadcast the toggle would send.
        if (muteButton.isChecked()) {
            sendCallAction("from_call", "stop_mute");
        }
        sensorManager.unregisterListener(this);
        // Each lock is released only if it exists and is still held, which avoids releasing a lock
        // that was never acquired.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLifecycle.notifyResumed();
        // If the shared call state is already READY when the screen comes back, it finishes
        // instead of showing.
        if (SIPProvider.callState == CallState.READY) {
            this.finish();
        } else {
            // A pending Bluetooth request is served on resume only on API 11 or later with the
            // adapter enabled; in every case the pending flag is cleared, so each request is tried
            // once.
            if (bluetoothPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter.isEnabled()) {
                bluetoothServiceListener = new HeadsetServiceListenerOnResume(this);
                bluetoothAdapter.getProfileProxy(this,
                        bluetoothServiceListener, BluetoothProfile.HEADSET);
            } else if (bluetoothPending) {
                bluetoothAdapter.isEnabled();
            }
            bluetoothPending = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        final ViewGroup content = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content));
        View root = content.getChildAt(0);
        // values[0] is the proximity distance: above zero the layout is shown and fullscreen is
        // cleared; at zero, for example with the phone held to the ear, the root view is hidden
        // and fullscreen is set so touches on the blank screen do nothing visible.
        if (event.values[0] > 0.0) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            root.setVisibility(View.VISIBLE);

        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            root.setVisibility(View.INVISIBLE);

        }
        // The edited flags take effect only once the attributes are set back on the window.
        window.setAttributes(layoutParams);
    }

    private final boolean unusedFlag = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber maps the key to the digit or symbol it prints, so a hardware keypad press such
        // as '5' is recognised whatever its key code.
        KeyCharacterMap keymap = KeyCharacterMap.load(event.getDeviceId());
        char c = keymap.getNumber(keyCode);

        // Digits, '#', '*' and delete return true without acting, so the system does nothing with
        // them; CALL accepts, ENDCALL rejects, and any other key returns false as not handled.
        if ((c >= '0' && c <= '9') || c == '#' || c == '*' || (keyCode == KeyEvent.KEYCODE_DEL)) {
            // dial keys are consumed
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {

            acceptCall();
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {

            rejectCall();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    final void requestBluetoothHeadset() {
        // Below API 11 the headset profile proxy is unavailable, and a device without Bluetooth
        // has no adapter, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter != null) {
            // The listener gets this activity and receives the headset proxy asynchronously once
            // the profile service connects.
            bluetoothServiceListener = new HeadsetServiceListener(this);
            bluetoothAdapter.getProfileProxy(this,
                    bluetoothServiceListener, BluetoothProfile.HEADSET);
        }
    }

    private void acceptCall() {
        sendCallAction("from_call", "accept");

    }

    private void rejectCall() {
        sendCallAction("from_call", "reject");
        // Rejecting also hides the quality bar and schedules the call-ended step.
        hideQualityBar();

    }

    /**
     * Every action from this screen goes out through this method as one extra on the GUI intent
     * action, sent through LocalBroadcastManager so it stays inside the app.
     */
    final void sendCallAction(String key, String value) {
        Intent btnIntent = new Intent("com.elvalio.itelmobiledialer.maxcaallguiintent");
        btnIntent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(btnIntent);

    }

    final void hideQualityBar() {

        qualityBar.setVisibility(View.GONE);
        // postDelayed takes milliseconds, so CallEndedRunnable runs 200 ms later on the UI thread.
        handler.postDelayed(new CallEndedRunnable(this), 200L);
    }

    final void showOutgoingState() {
        // During an outgoing call the volume keys control the voice-call stream rather than the
        // ringer.
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        findViewById(R.id.accept_decline_button_space).setVisibility(
                View.INVISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    // restores the label of the previously selected gain level
    final void resetControlLabel(SeekBar bar) {
        String labelId;
        // Any bar other than the input control is treated as the output control.
        if (bar.getId() == R.id.in_control) {
            labelId = inControlId;
        } else {
            labelId = outControlId;
        }
        if (labelId != null) {
            ((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                    .setTextColor(Color.WHITE);
        }
    }

    // marks the label of the selected gain level
    final void highlightControlLabel(SeekBar bar, int level) {
        String labelId;
        if (bar.getId() == R.id.in_control) {
            // For example level 3 on the input bar builds "in_control_3"; the name is stored so
            // the next resetControlLabel can turn that label white again.
            labelId = "in_control_" + level;
            inControlId = labelId;
        } else {
            labelId = "out_control_" + level;
            outControlId = labelId;
        }
        ((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                .setTextColor(Color.GREEN);
    }

    final void setMuted(boolean muted) {
        // The mute state is not applied here; it is only broadcast, and onDestroy checks the
        // button to undo it.
        if (muted) {
            sendCallAction("from_call", "start_mute");
        } else {
            sendCallAction("from_call", "stop_mute");
        }
    }

    final void setSpeakerOn(boolean on) {
        // The static flag is set after the broadcast is sent, so it records what was requested.
        if (on) {
            sendCallAction("from_call", "start_speaker");
            isSpeakerOn = true;
        } else {
            sendCallAction("from_call", "stop_speaker");
            isSpeakerOn = false;
        }
    }

    final void setDialpadVisible(boolean visible) {
        if (visible) {
            // GONE rather than INVISIBLE removes the dialpad from layout, so the space it used is
            // given back.
            dialpadContent.setVisibility(View.VISIBLE);
        } else {
            dialpadContent.setVisibility(View.GONE);
        }
    }

    // shows the link quality derived from the share of missing packets
    final void updateLinkQuality() {
        // With no packets received since the last reset, the link is shown as a network error and
        // the counters are left as they are.
        if (PacketStatistics.getReceivedCount() == 0) {
            linkQualityText.setText(getString(R.string.quality_network_error));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            // The lost count is divided by 5 with integer division: 104 lost gives 20 (good), 150
            // gives 30 (medium), 205 gives 41 (poor); the received count is only tested for zero.
            int missingPercent = PacketStatistics.getLostCount() / lostPacketDivisor;
            // Both counters are reset after each reading, so each call measures only the packets
            // since the previous one.
            PacketStatistics.resetLostCount();
            PacketStatistics.resetReceivedCount();
            Log.i("jdoe", "missing % is " + missingPercent);
            if (missingPercent <= 20) {
                linkQualityText.setText(getString(R.string.quality_good));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
            } else if (missingPercent <= 40) {
                linkQualityText.setText(getString(R.string.quality_medium));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
            } else {
                linkQualityText.setText(getString(R.string.quality_poor));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            }
        }
    }

    /**
     * Bound from the layout; view ids that match no case are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.endcall_button:
                rejectCall();
                break;
            case R.id.accept_button:
                acceptCall();
                break;
            case R.id.decline_button:
                rejectCall();
                break;
            case R.id.sound_control_button:
            // The sound-control button and the panel's close button share one toggle: the icon and
            // panel follow the current state, and the flag flips afterwards.
            case R.id.close_button:
                if (!soundPanelOpen) {
                    soundControlButton.setImageResource(R.drawable.gain_on);
                    soundControlPanel.setVisibility(View.VISIBLE);
                } else {
                    soundControlButton.setImageResource(R.drawable.gain_off);
                    soundControlPanel.setVisibility(View.GONE);
                }
                soundPanelOpen = !soundPanelOpen;
                break;
            case R.id.cp_one:
                // Each dialpad key sends its character as DTMF, appends it to the entered-number
                // text and plays a local tone; digits use their own value as the tone index.
                sendCallAction("send_dtmf", "1");
                enterNumber.setText(enterNumber.getText().toString() + "1");
                dtmfTonePlayer.playTone(1);
                break;
            case R.id.cp_two:
                sendCallAction("send_dtmf", "2");
                enterNumber.setText(enterNumber.getText().toString() + "2");
                dtmfTonePlayer.playTone(2);
                break;
            case R.id.cp_three:
                sendCallAction("send_dtmf", "3");
                enterNumber.setText(enterNumber.getText().toString() + "3");
                dtmfTonePlayer.playTone(3);
                break;
            case R.id.cp_four:
                sendCallAction("send_dtmf", "4");
                enterNumber.setText(enterNumber.getText().toString() + "4");
                dtmfTonePlayer.playTone(4);
                break;
            case R.id.cp_five:
                sendCallAction("send_dtmf", "5");
                enterNumber.setText(enterNumber.getText().toString() + "5");
                dtmfTonePlayer.playTone(5);
                break;
            case R.id.cp_six:
                sendCallAction("send_dtmf", "6");
                enterNumber.setText(enterNumber.getText().toString() + "6");
                dtmfTonePlayer.playTone(6);
                break;
            case R.id.cp_seven:
                sendCallAction("send_dtmf", "7");
                enterNumber.setText(enterNumber.getText().toString() + "7");
                dtmfTonePlayer.playTone(7);
                break;
            case R.id.cp_eight:
                sendCallAction("send_dtmf", "8");
                enterNumber.setText(enterNumber.getText().toString() + "8");
                dtmfTonePlayer.playTone(8);
                break;
            case R.id.cp_nine:
                sendCallAction("send_dtmf", "9");
                enterNumber.setText(enterNumber.getText().toString() + "9");
                dtmfTonePlayer.playTone(9);
                break;
            case R.id.cp_star:
                sendCallAction("send_dtmf", "*");
                enterNumber.setText(enterNumber.getText().toString() + "*");
                // '*' uses tone index 10 and '#' uses 11, after the ten digits.
                dtmfTonePlayer.playTone(10);
                break;
            case R.id.cp_zero:
                sendCallAction("send_dtmf", "0");
                enterNumber.setText(enterNumber.getText().toString() + "0");
                dtmfTonePlayer.playTone(0);
                break;
            case R.id.cp_hash:
                sendCallAction("send_dtmf", "#");
                enterNumber.setText(enterNumber.getText().toString() + "#");
                dtmfTonePlayer.playTone(11);
                break;
            default:
                break;


        }

    }


    /**
     * Created when the activity is constructed, before onCreate registers it; the receiver gets
     * this activity so it can act on the screen when a dialer broadcast arrives.
     */
    private BroadcastReceiver callActionReceiver = new CallActionReceiver(this);


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the Bluetooth-enable request is handled; a cancelled request (result not OK) does
        // nothing.
        if (requestCode == BT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // If the adapter is still off after an OK result, the enable request is shown
                // again with the same request code, so this method runs again on the next result.
                if (!bluetoothAdapter.isEnabled()) {
                    startActivityForResult(
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            BT_REQUEST);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 or later the headset profile proxy is requested with the listener
                    // meant for after enabling; on older versions the user only sees a toast and
                    // Bluetooth audio is started at once by broadcast.
                    bluetoothServiceListener = new HeadsetServiceListenerAfterEnable(this);
                    bluetoothAdapter.getProfileProxy(
                            this,
                            bluetoothServiceListener,
                            BluetoothProfile.HEADSET);
                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_on),
                            Toast.LENGTH_LONG).show();
                    sendCallAction("from_call", "start_bluetooth");
                }
            }
        }
    }

}
