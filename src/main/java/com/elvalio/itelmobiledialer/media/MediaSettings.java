/*
 * A static holder with no instances; its one mode field is shared by every class.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * Audio mode of the current call; the call screen resets it to 0.
 */
public final class MediaSettings {
    public static int mode;

    private MediaSettings() {
    }
}
