/*
 * Sends switch-discovery requests over the provider's UDP socket to all STUN servers, pass after
 * pass. It keeps going while the switch IP is invalid and STUN stays enabled and running. Only the
 * first pass can send STUN requests in mode 1. After it, stunMode is 2, requests are built in DNS
 * mode, and a pass that leaves the IP and port invalid also queries each DNS server. Each pass
 * takes about 2 s of sleeps plus the time spent sending.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;

final class StunSendThread extends Thread {

    private ByteArray buffer;
    private int length;

    final SIPProvider provider;

    /**
     * The constructor does not start the thread; the caller must. As a daemon it does not hold up
     * process exit.
     */
    StunSendThread(SIPProvider sipProvider, ByteArray buf) {
        super("StunSend");
        provider = sipProvider;
        length = buf.length;
        buffer = new ByteArray(length + 200);
        buffer.copy(buf);
        setDaemon(true);
    }

    @Override
    public void run() {
        if (SIPProvider.switchConfig == null || buffer == null || provider.udpSocket == null)
            return;

        SIPProvider.isStunActive(provider);
        int j, k;
        while(SIPProvider.switchConfig.isSwitchIpInvalid() && provider.stunEnabled && provider.stunRunning) {
            // Each pass starts at a random server and sends to every one back to back, wrapping
            // around: with 4 servers and a start of 2, the order is 2, 3, 0, 1.
            j = RandomUtil.nextInt() % provider.stunServerCount;
            for (k = 0; k < provider.stunServerCount; k++) {
                buffer.reset();
                if (provider.stunMode == 1) {
                    SIPProvider.writeStunRequest(provider, buffer);
                } else {
                    SIPProvider.writeDnsModeRequest(provider, buffer);
                }
                DatagramPacket dp = new DatagramPacket(buffer.arr, buffer.offset, buffer.length);
                dp.setSocketAddress(provider.stunAddresses[j]);
                // Send errors are ignored, so the remaining servers still get their packet.
                try {
                    if (provider.udpSocket != null)
                        provider.udpSocket.send(dp);
                } catch (IOException e) {
                }
                j = (j + 1) % provider.stunServerCount;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // After a failed pass, mode 1 switches to another STUN server, while mode 2 falls back
            // to DNS instead.
            if (provider.stunMode == 1) {
                if (SIPProvider.switchConfig.isSwitchIpIntAndPortInvalid()) {
                    SIPProvider.switchStunServer(provider);
                }
            } else if (provider.stunMode == 2) {
                if (SIPProvider.switchConfig.isSwitchIpIntAndPortInvalid()) {
                    sendToDns();
                }
            }
            if (provider.stunMode == 1) {
                Log.i("adfs", "changing to stunMode 2 ");
                provider.setStunMode(2);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * dnsIndex advances once per call. The query then goes to each DNS server with no delay
     * between sends. The loop stops as soon as the switch's internal IP becomes valid.
     */
    private void sendToDns() {
        SIPProvider.selectDnsServer(provider);
        final ByteArray dns = new ByteArray();
        SIPProvider.buildDnsQuery(dns, provider.getDnsQueryName());
        provider.dnsIndex = (provider.dnsIndex + 1) % provider.dnsServerCount;
        DatagramPacket dp = new DatagramPacket(dns.arr, dns.offset, dns.length);
        for (int i = 0; i < provider.dnsServerCount; i++) {
            if(!SIPProvider.switchConfig.isSwitchIpIntInvalid()) break;
            Log.i("adf", "devtest testing dns send " + i);
            dp.setSocketAddress(provider.dnsAddresses[i]);
            try {
                if(provider.udpSocket!=null)
                    provider.udpSocket.send(dp);
            } catch (final Exception e) {
                Log.i("adf", "devtest testing dns send 1 " + e.getMessage());
            }
        }

    }
}
