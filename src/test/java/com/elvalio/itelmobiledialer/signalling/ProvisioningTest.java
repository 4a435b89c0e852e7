/*
 * Tests how the SIP provider finds its switch: UDP provisioning, TLS or TCP provisioning on port
 * 443, and a DNS fallback. Each result is read back through SIPProvider's static switch config and
 * registered flag. Stub flags silence one route at a time so that the next route has to supply the
 * switch. Tests also cover a refused password, an unknown operator and a DNS answer with no
 * record.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProvisioningTest extends DialerTestBase {

    @Test
    public void udpProvisioningFillsSwitchConfigAndRegisters() {
        startRegistered();
        // Provisioning hands out port 15060 and header length 6. The registrar records the address
        // it saw, which must be the provider's UDP socket.
        assertEquals(15060, SIPProvider.getSwitchConfig().switchPort);
        assertEquals(6, SIPProvider.getSwitchConfig().getHeaderLength());
        assertEquals(SIPProvider.getInstance().udpSocket.getLocalPort(), stub.registered.get("1001").getPort());
    }

    @Test
    public void wrongPasswordLeavesTheDialerUnregistered() throws Exception {
        // The switch refuses REGISTER with the changed password, even though provisioning itself
        // still succeeds.
        stub.passwords.put("1001", "changed");
        stub.registered.remove("1001");
        startService();
        await(5000, () -> !SIPProvider.getSwitchConfig().isSwitchIpInvalid());
        // The sleep gives any late registration time to appear before the negative check.
        Thread.sleep(1000);
        assertFalse(SIPProvider.registered || stub.registered.containsKey("1001"));
    }

    @Test
    public void startRegistrationBroadcastRegistersAgain() {
        startRegistered();
        stub.registered.clear();
        SIPProvider.registered = false;
        // The start_registration extra on this GUI intent, sent as a local broadcast, makes the
        // provider register again after its flag was cleared.
        LocalBroadcastManager.getInstance(SIPProvider.getInstance().dialerService).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.maxcaallguiintent").putExtra("start_registration", ""));
        await(5000, () -> SIPProvider.registered && stub.registered.containsKey("1001"));
    }

    @Test
    public void tlsAndTcpBringTheReplyWhenUdpIsSilent() throws Exception {
        stub.udpProvisioningSilent = true;
        startRegistered();
        // each stream transport on its own
        SIPProvider p = SIPProvider.getInstance();
        InetSocketAddress port443 = new InetSocketAddress("127.0.0.1", 443);
        // Each round resets the switch config, writes a fresh request and runs one provisioning
        // thread against port 443: TLS when tls is 1, plain TCP when it is 0. It then joins the
        // thread before checking the result.
        for (int tls = 0; tls < 2; tls++) {
            SIPProvider.switchConfig = new SwitchConfig();
            ByteArray request = new ByteArray();
            SIPProvider.writeStunRequest(p, request);
            (tls == 1 ? new TlsProvisionThread(p, port443, request, 1) : new TcpProvisionThread(p, port443, request, 1)).join();
            assertFalse(SIPProvider.getSwitchConfig().isSwitchIpInvalid());
        }
    }

    @Test
    public void dnsGivesTheSwitchWhenNoProvisioningServerAnswers() {
        // With every provisioning route silent, only the DNS fallback is left to name the switch.
        // The longer wait allows the silent routes to time out first.
        stub.udpProvisioningSilent = stub.streamProvisioningSilent = true;
        startService();
        await(20000, () -> SIPProvider.registered);
        assertEquals(15060, SIPProvider.getSwitchConfig().switchPort);
    }

    @Test
    public void unknownOperatorLeavesSwitchInvalidAndRoundsGoing() {
        stub.operators.remove("4711");
        startService();
        SIPProvider p = SIPProvider.getInstance();
        await(10000, () -> p.provisioningRounds >= 2);
        assertTrue(SIPProvider.getSwitchConfig().isSwitchIpInvalid());
        assertFalse(SIPProvider.registered);
    }

    @Test
    public void dnsAnswerWithoutRecordLeavesSwitchInvalid() {
        stub.udpProvisioningSilent = stub.streamProvisioningSilent = true;
        // With no names known the DNS answer carries no record, so the integer form of the switch
        // address stays invalid.
        stub.dnsNames.clear();
        startService();
        DnsFallbackTask task = new DnsFallbackTask(SIPProvider.getInstance(), (byte) 0);
        task.execute();
        await(5000, () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(SIPProvider.getSwitchConfig().isSwitchIpIntInvalid());
    }
}
