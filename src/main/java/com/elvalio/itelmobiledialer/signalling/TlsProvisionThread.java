/*
 * Sends one provisioning request over a TlsClient connection, with no length framing, and passes
 * the reply to SIPProvider.handleProvisionResponse with its mode. The constructor starts the
 * thread.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.tls.TlsClient;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;

final class TlsProvisionThread extends Thread {
    ByteArray request;
    InetSocketAddress address;
    TlsClient tlsClient;
    int mode;

    final SIPProvider provider;

    public TlsProvisionThread(final SIPProvider sipProvider, final InetSocketAddress addr, final ByteArray request, int mode) {
        super();
        provider = sipProvider;
        this.request = request;
        this.address = addr;
        this.mode = mode;
        start();
    }

    @Override
    public final void run() {
        int read = 0;
        try {
            tlsClient = new TlsClient();
            tlsClient.connect(address);
            tlsClient.write(request.arr, request.offset, request.length);
            ByteArray packet = new ByteArray(2000);
            // Only one read is made, and its return value is passed on as the reply length. The
            // response flag is set only if no exception is thrown; otherwise the error is just
            // printed.
            read = tlsClient.read(packet.arr);
            SIPProvider.handleProvisionResponse(provider, packet.arr, read, mode);
            SIPProvider.setResponseReceived(provider, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
