/*
 * Plays short local DTMF tones for dialpad presses through one ToneGenerator created at
 * construction, mapping each key index to a tone constant through the TONES table.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Local feedback tone for the dialpad keys: index 0..9 digits, 10 '*', 11 '#'.
 */
public class DtmfTonePlayer {
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};

    // null when the platform refused a generator; keys then stay silent
    private ToneGenerator toneGenerator;

    public DtmfTonePlayer() {
        try {
            // Volume 80 on the DTMF stream, within ToneGenerator's range of 0 to 100.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
    }

    public void playTone(int index) {
        // Indexes outside 0..11 are ignored rather than throwing.
        if (toneGenerator != null && index >= 0 && index < TONES.length) {
            // Each tone stops by itself after 150 ms.
            toneGenerator.startTone(TONES[index], 150);
        }
    }
}
