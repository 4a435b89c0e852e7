/*
 * Exercises the call screen end to end. A far party with its own socket sends and receives raw SIP
 * text through the switch, the service opens CallFrameGUIActivity, and the tests press its buttons
 * and read its views. openedScreen() takes the next started activity intent, checks its
 * from_dialer direction and builds the screen from that intent. click() and advance() run the main
 * looper so that posted UI work and timers take effect before the assertions. Each test first
 * registers user 1001 and creates party 1002, so INVITEs to 1001 reach the dialer through the
 * switch.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.media.PacketStatistics;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends DialerTestBase {
    private DialerService service;
    private Party far;

    @Before
    public void register() throws Exception {
        service = startRegistered();
        far = new Party("1002", "secret1002");
    }

    private static CallFrameGUIActivity openedScreen(String direction) {
        // A one-element array lets the lambda store the intent it finds, because a lambda cannot
        // assign a local variable of the enclosing method.
        Intent[] started = new Intent[1];
        await(5000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(direction, started[0].getStringExtra("from_dialer"));
        return Robolectric.buildActivity(CallFrameGUIActivity.class, started[0]).setup().get();
    }

    private CallFrameGUIActivity incomingFrom(Party caller) throws Exception {
        // The Call-ID in-<user> is reused when the far end later sends its BYE, so the two must
        // match for the dialer to end the right call.
        caller.send("INVITE sip:1001 SIP/2.0", "To: <sip:1001>\r\nCall-ID: in-" + caller.user + "\r\nCSeq: 1 INVITE", "m=audio 40000");
        return openedScreen("incoming");
    }

    private static String text(CallFrameGUIActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(CallFrameGUIActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the assertions that follow see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        // idleFor moves the looper clock forward and runs whatever falls due, which drives the
        // call timer without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Accepts on the screen; returns the media port the 200 OK names. */
    private int accept(CallFrameGUIActivity screen) throws Exception {
        click(screen, R.id.accept_button);
        // The SDP in the dialer's 200 OK names the local audio port, which is where the test later
        // sends RTP.
        Matcher m = Pattern.compile("m=audio (\\d+)").matcher(far.receive("SIP/2.0 200"));
        assertTrue(m.find());
        // The quality bar becoming visible marks the screen as being in a connected call.
        await(2000, () -> screen.qualityBar.getVisibility() == View.VISIBLE);
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void acceptedIncomingCallRunsUntilTheFarEndHangsUp() throws Exception {
        contacts.add(new String[]{"1002", "Bob"});
        CallFrameGUIActivity screen = incomingFrom(far);
        assertEquals("1002", text(screen, R.id.numtview));
        assertEquals("Bob", text(screen, R.id.nametview));
        assertEquals("Incoming call", text(screen, R.id.statustview));
        int port = accept(screen);
        assertEquals("Connected", text(screen, R.id.statustview));
        // Two seconds of looper time show as 00:02 on the timer.
        advance(2000);
        assertEquals("00:02", text(screen, R.id.timertview));
        // voice packets with consecutive sequence numbers read as a good link
        for (int seq = 0; seq < 50; seq++) {
            // Each packet is 172 bytes. The first 12 bytes are the RTP header: byte 0 set to 0x80
            // selects version 2, and bytes 2 and 3 carry the sequence number, high byte first. The
            // remaining 160 payload bytes are zero.
            byte[] rtp = new byte[172];
            rtp[0] = (byte) 0x80;
            rtp[2] = (byte) (seq >> 8);
            rtp[3] = (byte) seq;
            far.socket.send(new DatagramPacket(rtp, rtp.length, new InetSocketAddress("127.0.0.1", port)));
        }
        await(5000, () -> text(screen, R.id.link_quality).equals("Good"));
        far.send("BYE sip:1001 SIP/2.0", "Call-ID: in-1002\r\nCSeq: 2 BYE", "");
        // The screen finishes only after posted work runs, so each poll advances the looper by 200
        // ms before checking.
        await(5000, () -> {
            advance(200);
            return screen.isFinishing();
        });
    }

    @Test
    public void declineAndTheEndButtonCloseTheCallAtTheFarEnd() throws Exception {
        CallFrameGUIActivity screen = incomingFrom(far);
        assertEquals("Unknown", text(screen, R.id.nametview));
        // Declining answers the INVITE with 603 at the far end, and the screen closes after the
        // looper advances.
        click(screen, R.id.decline_button);
        far.receive("SIP/2.0 603");
        advance(200);
        assertTrue(screen.isFinishing());

        // An outgoing call starts through the service's call action, and the switch routes its
        // INVITE to 1002.
        service.onStartCommand(new Intent().putExtra("action", "call").putExtra("number", "1002"), 0, 1);
        String invite = far.receive("INVITE sip:1002");
        CallFrameGUIActivity outgoing = openedScreen("outgoing");
        assertEquals("Calling…", text(outgoing, R.id.statustview));
        // The dialer's own Call-ID is needed so that the far end's 200 OK and the later BYE belong
        // to the same call.
        Matcher id = Pattern.compile("Call-ID: (\\S+)").matcher(invite);
        assertTrue(id.find());
        far.send("SIP/2.0 200 OK", "To: <sip:1002>\r\nCall-ID: " + id.group(1) + "\r\nCSeq: 1 INVITE", "m=audio 40000");
        await(5000, () -> outgoing.qualityBar.getVisibility() == View.VISIBLE);
        click(outgoing, R.id.endcall_button);
        assertTrue(far.receive("BYE").contains("Call-ID: " + id.group(1)));
    }

    @Test
    public void dialpadMuteAndSpeakerReachTheFarEndAndTheAudioManager() throws Exception {
        CallFrameGUIActivity screen = incomingFrom(far);
        accept(screen);
        // Each dialpad key goes out as its own SIP INFO whose body is the key alone, in the order
        // pressed. The keys are also echoed in the number field.
        click(screen, R.id.cp_five);
        click(screen, R.id.cp_hash);
        assertTrue(far.receive("INFO").endsWith("\r\n\r\n5"));
        assertTrue(far.receive("INFO").endsWith("\r\n\r\n#"));
        assertEquals("5#", text(screen, R.id.enternumber));
        // Mute and speaker are checked on the AudioManager the service sees. The second mute press
        // turns the microphone back on.
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        click(screen, R.id.mute_button);
        click(screen, R.id.speaker_button);
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        click(screen, R.id.mute_button);
        assertTrue(!audio.isMicrophoneMute());
    }

    @Test
    public void screenControlsGainPanelDrawerProximityAndEndKey() throws Exception {
        CallFrameGUIActivity screen = incomingFrom(far);
        click(screen, R.id.sound_control_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sound_control_panel).getVisibility());
        click(screen, R.id.close_button);
        assertEquals(View.GONE, screen.findViewById(R.id.sound_control_panel).getVisibility());
        ((SeekBar) screen.findViewById(R.id.in_control)).setProgress(3);
        // Setting the input gain to 3 colours label 3 green and leaves other labels, such as 1,
        // white.
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.in_control_3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.in_control_1)).getCurrentTextColor());
        ((SlidingDrawer) screen.findViewById(R.id.dialpad_drawer)).open();
        assertEquals(View.VISIBLE, screen.dialpadContent.getVisibility());
        // The dialpad button toggles, so two presses starting from open leave the dialpad hidden.
        click(screen, R.id.dialpad_button);
        click(screen, R.id.dialpad_button);
        assertEquals(View.GONE, screen.dialpadContent.getVisibility());
        // A proximity reading of 0 means something is near, which makes the screen hide its whole
        // content view.
        screen.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[]{0f})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).build());
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.INVISIBLE, root.getVisibility());
        // The END key on an incoming call that has not been answered rejects it, which reaches the
        // far end as a 603.
        screen.onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
        shadowOf(Looper.getMainLooper()).idle();
        far.receive("SIP/2.0 603");
    }

    @Test
    public void unreachableNumberEndsTheCallAndASecondCallerGetsBusy() throws Exception {
        // 1999 is not registered, so the switch answers 404, and the outgoing screen then closes
        // by itself.
        service.onStartCommand(new Intent().putExtra("action", "call").putExtra("number", "1999"), 0, 1);
        CallFrameGUIActivity outgoing = openedScreen("outgoing");
        await(5000, () -> {
            advance(200);
            return outgoing.isFinishing();
        });
        // While the call from 1002 is still ringing, a second INVITE from 100 must be answered
        // with 486, busy here.
        incomingFrom(far);
        Party second = new Party("100", "support");
        second.send("INVITE sip:1001 SIP/2.0", "To: <sip:1001>\r\nCall-ID: second\r\nCSeq: 1 INVITE", "m=audio 40002");
        second.receive("SIP/2.0 486");
    }

    @Test
    public void supportExtensionGetsItsLabelOnAPhoneWithoutBluetooth() throws Exception {
        // With Bluetooth reported unsupported the call screen must still open, and caller 100 is
        // shown under a fixed support label instead of a contact name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        CallFrameGUIActivity screen = incomingFrom(new Party("100", "support"));
        assertEquals("Acme Voice Support", text(screen, R.id.nametview));
    }

    @Test
    public void linkQualityBandsFollowTheLostShare() throws Exception {
        CallFrameGUIActivity screen = incomingFrom(far);
        // PacketStatistics counts a jump in sequence number as lost packets; by the wrap check
        // below, a jump of n counts n - 1 lost. The three gaps leave 100, 200 and 205 lost against
        // 2 received, giving worse bands in turn. The resets keep each round's band tied to one
        // gap only.
        String[] expected = {"Good", "Medium", "Poor"};
        int[] gaps = {101, 201, 206};
        for (int i = 0; i < 3; i++) {
            PacketStatistics.packetReceived(60000);
            PacketStatistics.packetReceived(60000 + gaps[i]);
            screen.updateLinkQuality();
            assertEquals(expected[i], text(screen, R.id.link_quality));
            PacketStatistics.resetReceivedCount();
            PacketStatistics.resetLostCount();
        }
        // With both counts reset nothing has been received, which is shown as a network error.
        screen.updateLinkQuality();
        assertEquals("Network error", text(screen, R.id.link_quality));
        // sequence numbers wrap at 16 bits
        PacketStatistics.packetReceived(65535);
        PacketStatistics.packetReceived(1);
        assertEquals(1, PacketStatistics.getLostCount());
    }
}
