/*
 * Repeatedly asks the provisioning servers for switch details until the switch config holds a
 * valid IP or STUN stops or is disabled. Each round first sends one UDP request to each server,
 * 500 ms apart. If no response arrives, it alternates TLS and TCP requests on port 443 across the
 * servers. After that it sends a DNS query to every DNS server and starts a DnsFallbackTask.
 * SIPProvider and the TLS and TCP threads share each server's sendCount and lastSendTime, the
 * response flag and stunMode, and those threads set the flag when a reply arrives. On exit, the
 * thread wakes one waiter on the provisioning lock.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.AppLifecycle;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

final class ProvisioningThread extends Thread {

    private ByteArray buffer;
    private int length;

    final SIPProvider provider;

    /**
     * The constructor does not start the thread, so the caller must call start(). As a daemon
     * thread it does not keep the process alive.
     */
    ProvisioningThread(SIPProvider sipProvider, ByteArray buf) {
        super("StunSend");
        provider = sipProvider;
        length = buf.length;
        buffer = new ByteArray(length + 200);
        buffer.copy(buf);
        setDaemon(true);
    }

    @Override
    public void run() {
        if (SIPProvider.getSwitchConfig() == null || buffer == null || provider.udpSocket == null)
            return;

        // The flag is cleared only at the very end of run, after the provisioning lock has been
        // notified.
        SIPProvider.setProvisioningRunning(provider, true);
        int i;
        int j;

        while(SIPProvider.getSwitchConfig().isSwitchIpInvalid() && SIPProvider.isStunActive(provider) && provider.stunEnabled) {
            SIPProvider.beginProvisioningRound(provider);

            if (provider.stunMode == 2) {
                SIPProvider.prepareStunRequest(provider);
                SIPProvider.resetDnsState(provider);
                provider.setStunMode(2);
            }

            // Each round starts from a random server index, and every later index wraps modulo the
            // server count.
            i = RandomUtil.nextInt() % SIPProvider.getProvisioningServers(provider).size();
            // The flag is cleared for each round. It is checked before every send, so a reply ends
            // the round early.
            SIPProvider.setResponseReceived(provider, false);
            j = 0;

            // UDP to every server first; without an answer, TLS and TCP on port 443 and then DNS
            sending:
            while(true) {
                // j counts the UDP sends in this round. Once every server has had one, the
                // fallback below runs once and then the round ends.
                if (j >= SIPProvider.getProvisioningServers(provider).size()) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    // The fallback builds its requests in STUN mode. With n servers it makes n
                    // passes, and each pass sends TLS to server i and TCP to the next server. With
                    // 3 servers starting at 0, the order is TLS 0, TCP 1; TLS 2, TCP 0; TLS 1, TCP
                    // 2.
                    provider.setStunMode(1);
                    for (int m = 0; m < SIPProvider.getProvisioningServers(provider).size(); m++) {
                        if (SIPProvider.isResponseReceived(provider)) {
                            break sending;
                        }
                        buffer.reset();
                        SIPProvider.prepareStunRequest(provider);
                        SIPProvider.writeStunRequest(provider, buffer);
                        SIPProvider.getProvisioningServers(provider).get(i).sendCount++;
                        SIPProvider.getProvisioningServers(provider).get(i).lastSendTime = System.currentTimeMillis();
                        try {
                            new TlsProvisionThread(provider, new InetSocketAddress(SIPProvider.getProvisioningServers(provider).get(i).address.getAddress(), 443),
                                    buffer, provider.stunMode);
                            Log.w("SIPProvider", "Provisioning request sent to:  " + SIPProvider.getProvisioningServers(provider).get(i).address + " Using tls from port: " + provider.udpSocket.getLocalPort());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int next = (i + 1) % SIPProvider.getProvisioningServers(provider).size();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        try {
                            new TcpProvisionThread(provider, new InetSocketAddress(SIPProvider.getProvisioningServers(provider).get(next).address.getAddress(), 443),
                                    buffer, provider.stunMode);
                            Log.w("SIPProvider", "Provisioning request sent to:  " + SIPProvider.getProvisioningServers(provider).get(next).address + " Using tls from port: " + provider.udpSocket.getLocalPort());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i = (next + 1) % SIPProvider.getProvisioningServers(provider).size();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // After the fallback, the STUN server is switched only if the switch's
                    // internal IP and port are still invalid.
                    if (provider.stunMode == 1 && SIPProvider.getSwitchConfig().isSwitchIpIntAndPortInvalid()) {
                        SIPProvider.switchStunServer(provider);
                    }
                    // DNS comes last: the query goes to every DNS server and a DnsFallbackTask is
                    // started. The break after this ends the round whatever the outcome.
                    if (!SIPProvider.isResponseReceived(provider)) {
                        sendToDns();
                        try {
                            new DnsFallbackTask(provider, (byte) 0).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                if (SIPProvider.isResponseReceived(provider)) {
                    break;
                }

                buffer.reset();
                // stunMode picks the request type. It is 1 after a fallback has run in this round;
                // otherwise it may be 2.
                if (provider.stunMode == 1) {
                    SIPProvider.writeStunRequest(provider, buffer);
                } else {
                    SIPProvider.writeDnsModeRequest(provider, buffer);
                }
                DatagramPacket dp = new DatagramPacket(buffer.arr, buffer.offset, buffer.length);
                dp.setSocketAddress(SIPProvider.getProvisioningServers(provider).get(i).address);
                SIPProvider.getProvisioningServers(provider).get(i).sendCount++;
                SIPProvider.getProvisioningServers(provider).get(i).lastSendTime = System.currentTimeMillis();
                // Send errors are ignored, and the server still counts as tried, so the round
                // moves on to the next server.
                try {
                    if (provider.udpSocket != null) {
                        provider.udpSocket.send(dp);
                        Log.i("SIPProvider", "Provisioning request sent to:  " + SIPProvider.getProvisioningServers(provider).get(i).address + " from port: " + provider.udpSocket.getLocalPort());
                    }
                } catch (IOException e) {
                }
                i = (i + 1) % SIPProvider.getProvisioningServers(provider).size();
                j++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            // A round that ended in mode 1 switches to mode 2. At the start of the next round,
            // mode 2 prepares a fresh STUN request and resets the DNS state.
            if (provider.stunMode == 1) {
                Log.i("adfs", "changing to stunMode 2 ");
                provider.setStunMode(2);
            }
            // With 3 servers and no reply, a round takes about 1.5 s of UDP, a 3 s wait, 9 s of
            // TLS and TCP, 1 s, 0.75 s of DNS and this final 1 s: roughly 16 s in all.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            SIPProvider.switchStunServer(provider);
        }

        // notify wakes one thread waiting on the provisioning lock, and the app state is refreshed
        // while the lock is held.
        synchronized (SIPProvider.getProvisioningLock(provider)) {
            SIPProvider.getProvisioningLock(provider).notify();
            AppLifecycle.refreshState();
        }
        SIPProvider.setProvisioningRunning(provider, false);
    }

    /**
     * Sends one DNS query, built from provider.getDnsQueryName(), to each configured DNS server,
     * 250 ms apart. dnsIndex moves one step round-robin before sending. A failed send is logged
     * and skips that server's pause, and the loop goes on with the next server.
     */
    private void sendToDns() {
        SIPProvider.selectDnsServer(provider);

        final ByteArray dns = new ByteArray();
        SIPProvider.buildDnsQuery(dns, provider.getDnsQueryName());
        provider.dnsIndex = (SIPProvider.getDnsIndex(provider) + 1) % SIPProvider.getDnsServerCount(provider);
        DatagramPacket dp = new DatagramPacket(dns.arr, dns.offset, dns.length);
        for (int i = 0; i < SIPProvider.getDnsServerCount(provider); i++) {
            Log.i("adf", "devtest testing dns send " + i);
            dp.setSocketAddress(SIPProvider.getDnsAddresses(provider)[i]);
            try {
                if (provider.udpSocket != null)
                    provider.udpSocket.send(dp);
                sleep(250);
            } catch (Exception e) {
                Log.i("adf", "devtest testing dns send 1 " + e.getMessage());
            }
        }
    }
}
