/*
 * Holds one provisioning server's address, which SIPProvider matches replies against, plus a send
 * count and the last send time.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

final class ProvisioningServer {
    final InetSocketAddress address;
    int sendCount;
    long lastSendTime;

    ProvisioningServer(InetSocketAddress address) {
        this.address = address;
    }
}
