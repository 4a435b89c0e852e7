/*
 * A static holder; CallActionReceiver resets counter on connect and adds one each second.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * Seconds since the call connected, counted by the call screen's timer.
 */
public final class MediaState {
    public static int counter;

    private MediaState() {
    }
}
