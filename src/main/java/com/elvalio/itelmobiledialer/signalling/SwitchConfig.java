/*
 * Shares the switch address, port and balance header length across threads through volatile
 * fields, and offers checks that treat a zero as not yet set.
 */
package com.elvalio.itelmobiledialer.signalling;

/**
 * The switch's address and the balance header length, as provisioning or DNS gave them. Zero means
 * not known yet.
 */
public final class SwitchConfig {
    volatile int switchIpInt;
    volatile int switchPort;
    volatile int headerLength;

    public int getHeaderLength() {
        return headerLength;
    }

    /**
     * Delegates to the combined check, so the switch counts as invalid while either the address or
     * the port is still zero.
     */
    public boolean isSwitchIpInvalid() {
        return isSwitchIpIntAndPortInvalid();
    }

    public boolean isSwitchIpIntInvalid() {
        return switchIpInt == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return switchIpInt == 0 || switchPort == 0;
    }
}
