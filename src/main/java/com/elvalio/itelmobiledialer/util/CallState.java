/*
 * Enumerates the four states a call can be in, in declaration order.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
    READY, RINGING, CALLING, CONNECTED
}
