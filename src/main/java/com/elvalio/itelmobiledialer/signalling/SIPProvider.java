/*
 * Runs the phone side of a SIP exchange over UDP. The constructor reads servers and credentials
 * from string resources and resets the static call and switch state. It then opens the shared
 * socket, publishes itself as the instance and starts the SIPReceive thread. Last it calls
 * startRegistration, which waits until a provisioning or DNS reply fills switchConfig and then
 * sends REGISTER; a 200 reply starts presence subscriptions. A call moves from READY to CALLING or
 * RINGING, then to CONNECTED, and back to READY through callEnded, which closes media and
 * broadcasts ended.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.maxcaall.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.maxcaall.R;
import com.elvalio.itelmobiledialer.media.PacketStatistics;
import com.elvalio.itelmobiledialer.model.SmsInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The signalling hub: one UDP socket for provisioning, DNS, SMS and the switch, whose receive loop
 * hands each packet to its handler; registration, presence and call signalling with the switch.
 */
public final class SIPProvider {
    /**
     * Set at the end of the constructor and cleared by stop only while it still points to this
     * provider, so a newer provider is never unset.
     */
    private static SIPProvider instance;

    /**
     * Read and written from the receive, media, registration and main threads.
     */
    public static volatile CallState callState = CallState.READY;
    public static volatile boolean registered;
    /**
     * Replaced with a fresh config in the constructor, so every new provider starts with an
     * unknown switch; provisioning and DNS replies fill it in.
     */
    static volatile SwitchConfig switchConfig = new SwitchConfig();
    static final byte[][] balanceHeaders = {"BALREQ".getBytes(), "BALCHK".getBytes()};
    static final byte[][] provisionHeaders = {"PROVREQ".getBytes(), "PROVCHK".getBytes()};

    public final String SUPPORT_EXTENSION;
    final DialerService dialerService;
    final DatabaseHelper databaseHelper;
    /**
     * The only signalling socket; closing it in stop ends receiveLoop.
     */
    DatagramSocket udpSocket;

    boolean stunEnabled = true;
    /**
     * Cleared only by stop; the registration wait and the subscription restart both check it.
     */
    volatile boolean stunRunning = true;
    /**
     * Passed to handleProvisionResponse, which only logs it.
     */
    volatile int stunMode = 1;
    InetSocketAddress[] stunAddresses;
    int stunServerCount;
    /**
     * The position in dnsAddresses that DnsFallbackTask uses; resetDnsState sets it back to 0.
     */
    volatile int dnsIndex;
    int dnsServerCount;
    InetSocketAddress[] dnsAddresses;
    int provisioningRounds;

    InetSocketAddress balanceServerAddress;
    InetSocketAddress smsServerAddress;
    /** SMS sent and not yet acknowledged, oldest first. */
    final Queue<SmsInfo> pendingSms = new ConcurrentLinkedQueue<SmsInfo>();
    final ByteArray ssid;
    final ByteArray chargingNumber;
    final ByteArray smsUsername;
    final ByteArray sourceNumber;

    private final String user;
    private final String password;
    private final List<ProvisioningServer> provisioningServers = new ArrayList<ProvisioningServer>();
    private final Object provisioningLock = new Object();
    private volatile boolean provisioningRunning;
    private volatile boolean responseReceived;
    private int transactionId;
    private SubscriptionThread subscriptionThread;
    /**
     * A shared request counter: REGISTER, INVITE, BYE and INFO each take the next value.
     */
    private int cseq;

    /**
     * Set when a call starts; a response or a BYE counts as part of this call only if its Call-ID
     * equals this value.
     */
    private String callId;
    /**
     * Kept so that the 200 OK or 603 sent for the incoming INVITE repeats its From, To, Call-ID
     * and CSeq.
     */
    private Map<String, String> inviteHeaders;
    private DatagramSocket mediaSocket;

    /**
     * All fields are set before the socket and the receive thread exist, and startRegistration
     * comes last, so every reply finds the server lists filled and the receive loop running.
     */
    public SIPProvider(DialerService service) throws SocketException {
        dialerService = service;
        databaseHelper = new DatabaseHelper(service);
        SUPPORT_EXTENSION = service.getString(R.string.support_extension);
        user = service.getString(R.string.user);
        password = service.getString(R.string.password);
        ssid = new ByteArray(service.getString(R.string.operator_code));
        chargingNumber = new ByteArray(service.getString(R.string.charging_number));
        smsUsername = new ByteArray(service.getString(R.string.sms_username));
        sourceNumber = new ByteArray(service.getString(R.string.source_number));
        for (InetSocketAddress address : addresses(R.string.provisioning_servers)) {
            provisioningServers.add(new ProvisioningServer(address));
        }
        updateStunAddresses();
        selectDnsServer(this);
        smsServerAddress = addresses(R.string.sms_server)[0];
        balanceServerAddress = addresses(R.string.balance_server)[0];
        // Static state outlives a stopped provider, so the switch, registration and call state are
        // reset here.
        switchConfig = new SwitchConfig();
        registered = false;
        callState = CallState.READY;
        udpSocket = new DatagramSocket();
        instance = this;
        // The receive thread starts before registration, so the provisioning or REGISTER reply is
        // read.
        new Thread("SIPReceive") {
            @Override
            public void run() {
                receiveLoop();
            }
        }.start();
        startRegistration();
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    /**
     * Parses a comma-separated list of host:port entries: "a.example:3478, b.example:3479" gives
     * two addresses. An entry without a port, or with a port that is not a number, throws.
     */
    private InetSocketAddress[] addresses(int setting) {
        String[] entries = dialerService.getString(setting).split(",");
        InetSocketAddress[] result = new InetSocketAddress[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] hostPort = entries[i].trim().split(":");
            result[i] = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
        }
        return result;
    }

    /**
     * stunRunning is cleared first so the registration wait and the subscription restart stop.
     * Closing the media and signalling sockets then makes their blocking receives fail, which ends
     * both loops.
     */
    public void stop() {
        stunRunning = false;
        if (subscriptionThread != null) {
            subscriptionThread.stopSubscriptions();
        }
        closeMedia();
        udpSocket.close();
        registered = false;
        if (instance == this) {
            instance = null;
        }
    }

    private void receiveLoop() {
        // The buffer is shared between rounds, so each handler must finish with the data before
        // the next receive overwrites it; all of them run synchronously here.
        byte[] buf = new byte[4096];
        // Once stop closes the socket, receive throws, the IOException is logged and this
        // condition ends the loop.
        while (!udpSocket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                udpSocket.receive(dp);
                InetSocketAddress from = (InetSocketAddress) dp.getSocketAddress();
                // The sender's address picks the handler, checked in this order: SMS server, DNS
                // servers, provisioning servers; anything else is parsed as SIP text. An address
                // on two lists goes to the first match.
                if (from.equals(smsServerAddress)) {
                    handleSmsAck();
                } else if (isDnsServer(from)) {
                    handleDnsResponse(dp.getData(), dp.getLength());
                } else if (isProvisioningServer(from)) {
                    handleProvisionResponse(this, dp.getData(), dp.getLength(), stunMode);
                    // Reached only if parsing did not throw; a bad reply jumps to the IOException
                    // catch and skips this line.
                    setResponseReceived(this, true);
                } else {
                    handleSipMessage(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Log.i("SIPProvider", "receive: " + e);
            } catch (RuntimeException e) {
                Log.e("SIPProvider", "bad packet", e);
            }
        }
    }

    private boolean isDnsServer(InetSocketAddress from) {
        // InetSocketAddress equality compares both address and port, so a reply from another port
        // on the same host does not match.
        for (InetSocketAddress address : dnsAddresses) {
            if (address.equals(from)) {
                return true;
            }
        }
        return false;
    }

    private boolean isProvisioningServer(InetSocketAddress from) {
        for (ProvisioningServer server : provisioningServers) {
            if (server.address.equals(from)) {
                return true;
            }
        }
        return false;
    }

    // ---- provisioning ----

    static SwitchConfig getSwitchConfig() {
        return switchConfig;
    }

    static boolean isStunActive(SIPProvider p) {
        return p.stunRunning;
    }

    static void setProvisioningRunning(SIPProvider p, boolean running) {
        p.provisioningRunning = running;
    }

    static void beginProvisioningRound(SIPProvider p) {
        p.provisioningRounds++;
    }

    /** A new transaction id for the next provisioning request. */
    static void prepareStunRequest(SIPProvider p) {
        // Must run before writeStunRequest, which puts this id into the request text.
        p.transactionId = RandomUtil.nextInt();
    }

    static void resetDnsState(SIPProvider p) {
        p.dnsIndex = 0;
    }

    void setStunMode(int mode) {
        stunMode = mode;
    }

    static List<ProvisioningServer> getProvisioningServers(SIPProvider p) {
        return p.provisioningServers;
    }

    static void setResponseReceived(SIPProvider p, boolean received) {
        p.responseReceived = received;
    }

    static boolean isResponseReceived(SIPProvider p) {
        return p.responseReceived;
    }

    static void writeStunRequest(SIPProvider p, ByteArray buffer) {
        // Mode 1; writeDnsModeRequest builds the same request with mode 2.
        buffer.append(new ByteArray(p.provisionRequest(1)));
    }

    static void writeDnsModeRequest(SIPProvider p, ByteArray buffer) {
        buffer.append(new ByteArray(p.provisionRequest(2)));
    }

    private String provisionRequest(int mode) {
        // Mode 1 and id 42, for example, give "PROVISION 1 42 " followed by the ssid and the user.
        return "PROVISION " + mode + " " + transactionId + " " + ssid + " " + user;
    }

    static Object getProvisioningLock(SIPProvider p) {
        // startRegistration holds this lock while starting provisioning, and waits on it until the
        // switch is known.
        return p.provisioningLock;
    }

    /** Moves the first provisioning server to the end, so the next rounds favour the others. */
    static void switchStunServer(SIPProvider p) {
        // Rotating by -1 turns [A, B, C] into [B, C, A]; stunAddresses is then rebuilt to match.
        Collections.rotate(p.provisioningServers, -1);
        p.updateStunAddresses();
    }

    private void updateStunAddresses() {
        // Copies the addresses into an array in list order; the constructor and each rotation
        // rebuild it.
        stunServerCount = provisioningServers.size();
        stunAddresses = new InetSocketAddress[stunServerCount];
        for (int i = 0; i < stunServerCount; i++) {
            stunAddresses[i] = provisioningServers.get(i).address;
        }
    }

    /** Reply: PROVISIONED txid switchIp switchPort headerLength. */
    static void handleProvisionResponse(SIPProvider p, byte[] data, int length, int mode) throws IOException {
        String[] fields = new String(data, 0, length, StandardCharsets.UTF_8).trim().split(" ");
        if (fields.length < 5 || !fields[0].equals("PROVISIONED")) {
            throw new IOException("Not a provisioning response");
        }
        // A literal IP is parsed without a lookup; a host name would be resolved here.
        byte[] ip = InetAddress.getByName(fields[2]).getAddress();
        Log.i("SIPProvider", "Provisioned in mode " + mode + ": switch " + fields[2] + ":" + fields[3]);
        switchConfig.headerLength = Integer.parseInt(fields[4]);
        switchConfig.switchPort = Integer.parseInt(fields[3]);
        // The address is written last, after the port and the header length.
        switchConfig.switchIpInt = toInt(ip);
    }

    private static int toInt(byte[] ip) {
        return (ip[0] & 0xff) << 24 | (ip[1] & 0xff) << 16 | (ip[2] & 0xff) << 8 | ip[3] & 0xff;
    }

    // ---- DNS ----

    static int getDnsIndex(SIPProvider p) {
        return p.dnsIndex;
    }

    static int getDnsServerCount(SIPProvider p) {
        return p.dnsServerCount;
    }

    static InetSocketAddress[] getDnsAddresses(SIPProvider p) {
        return p.dnsAddresses;
    }

    /** Reads the DNS servers' addresses from the settings again. */
    static void selectDnsServer(SIPProvider p) {
        p.dnsAddresses = p.addresses(R.string.dns_servers);
        p.dnsServerCount = p.dnsAddresses.length;
    }

    String getDnsQueryName() {
        return dialerService.getString(R.string.dns_name);
    }

    /** A standard DNS query for the A record of name, recursion desired. */
    static void buildDnsQuery(ByteArray dns, String name) {
        int id = RandomUtil.nextInt();
        // The 12-byte DNS header: two id bytes from a random int, flags with only recursion
        // desired set, one question, and zero answer, authority and additional counts.
        dns.appendByte(id >> 8).appendByte(id).appendByte(1).appendByte(0)
                .appendByte(0).appendByte(1).appendByte(0).appendByte(0)
                .appendByte(0).appendByte(0).appendByte(0).appendByte(0);
        // Each label is written as its length followed by its bytes, so sip.example.org becomes 3
        // sip 7 example 3 org.
        for (String label : name.split("\\.")) {
            ByteArray bytes = new ByteArray(label);
            dns.appendByte(bytes.length).append(bytes);
        }
        // A zero byte ends the name, followed by type 1 (A) and class 1 (IN).
        dns.appendByte(0).appendByte(0).appendByte(1).appendByte(0).appendByte(1);
    }

    /** Takes the first A record of the answer as the switch, at the configured switch port. */
    void handleDnsResponse(byte[] data, int length) {
        // ANCOUNT comes from bytes 6 and 7, and the low four bits of byte 3 are the response code.
        // Any error code, or an empty answer, leaves the switch unchanged.
        int answers = (data[6] & 0xff) << 8 | data[7] & 0xff;
        if ((data[3] & 0x0f) != 0 || answers == 0) {
            Log.i("SIPProvider", "DNS answer without a record");
            return;
        }
        // Skips the 12-byte header, the question name and the question's 4 bytes of type and
        // class.
        int pos = skipName(data, 12) + 4;
        // pos + 10 <= length keeps each record's type, class, TTL and length fields inside the
        // packet.
        for (int i = 0; i < answers && pos + 10 <= length; i++) {
            pos = skipName(data, pos);
            int type = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
            // rdLength sits after type (2 bytes), class (2) and TTL (4), hence offset 8.
            int rdLength = (data[pos + 8] & 0xff) << 8 | data[pos + 9] & 0xff;
            pos += 10;
            // Only a 4-byte A record is taken; CNAME and other records are stepped over by their
            // length.
            if (type == 1 && rdLength == 4 && pos + 4 <= length) {
                // The port comes from the switch_port setting, not from DNS; a value that is not a
                // number throws.
                switchConfig.switchPort = Integer.parseInt(dialerService.getString(R.string.switch_port));
                switchConfig.switchIpInt = toInt(new byte[]{data[pos], data[pos + 1], data[pos + 2], data[pos + 3]});
                Log.i("SIPProvider", "Switch from DNS");
                return;
            }
            pos += rdLength;
        }
    }

    private static int skipName(byte[] data, int pos) {
        // Walks the length-prefixed labels up to the zero byte: 3 sip 7 example 3 org 0, starting
        // at 12, returns 29.
        while (data[pos] != 0) {
            // Two top bits set mark a compression pointer, which always takes two bytes and ends
            // the name.
            if ((data[pos] & 0xc0) == 0xc0) {
                return pos + 2;
            }
            pos += (data[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    // ---- registration ----

    /** Registers with the switch, first waiting for provisioning when the switch is not known. */
    public void startRegistration() {
        // Runs on its own thread because it may have to wait for provisioning.
        new Thread("Registration") {
            @Override
            public void run() {
                // Checking and setting provisioningRunning under the lock lets only one
                // ProvisioningThread start, even when several registrations run at once.
                synchronized (provisioningLock) {
                    if (switchConfig.isSwitchIpInvalid() && !provisioningRunning) {
                        provisioningRunning = true;
                        prepareStunRequest(SIPProvider.this);
                        ByteArray request = new ByteArray();
                        writeStunRequest(SIPProvider.this, request);
                        new ProvisioningThread(SIPProvider.this, request).start();
                    }
                    while (switchConfig.isSwitchIpInvalid() && stunRunning) {
                        try {
                            // The 1 s timeout re-checks the switch and stunRunning every second
                            // even without a notify; wait releases the lock in the meantime.
                            provisioningLock.wait(1000);
                        } catch (InterruptedException e) {
                            // An interrupt gives up without registering.
                            return;
                        }
                    }
                }
                // Skipped when stop ran during the wait.
                if (stunRunning) {
                    // The Call-ID is fixed per user, so every REGISTER shares it; the reply is
                    // recognised by the REGISTER method in its CSeq.
                    sendSip("REGISTER sip:switch SIP/2.0", "To: <sip:" + user + ">\r\nCall-ID: reg-" + user
                            + "\r\nCSeq: " + (++cseq) + " REGISTER\r\nAuthorization: " + password + "\r\n", "");
                }
            }
        }.start();
    }

    private InetSocketAddress switchAddress() throws IOException {
        int ip = switchConfig.switchIpInt;
        byte[] bytes = {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
        return new InetSocketAddress(InetAddress.getByAddress(bytes), switchConfig.switchPort);
    }

    private void sendSip(String startLine, String headers, String body) {
        // Content-Length counts UTF-8 bytes, so "é" counts 2; each header passed in must end with
        // CRLF.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        toSwitch(startLine + "\r\nFrom: <sip:" + user + ">\r\n" + headers
                + "Content-Length: " + content.length + "\r\n\r\n" + body);
    }

    private void toSwitch(String text) {
        try {
            // A failure to send or to build the address is logged, and nothing retries it.
            sendPacket(this, udpSocket, new ByteArray(text), switchAddress());
        } catch (IOException e) {
            Log.e("SIPProvider", "switch address: " + e);
        }
    }

    static void sendPacket(SIPProvider p, DatagramSocket socket, ByteArray data, InetSocketAddress to) {
        try {
            // Sends only the region of the ByteArray's array from offset for length bytes.
            socket.send(new DatagramPacket(data.arr, data.offset, data.length, to));
        } catch (IOException e) {
            Log.e("SIPProvider", "send to " + to + ": " + e);
        }
    }

    private void handleSipMessage(String message) {
        // Head and body are split at the first blank line, and the body is trimmed.
        String[] parts = message.split("\r\n\r\n", 2);
        String body = parts.length > 1 ? parts[1].trim() : "";
        String[] lines = parts[0].split("\r\n");
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Names are lower-cased so lookups ignore case; a repeated header keeps its last
                // value, and lines without a colon are dropped.
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        // The method comes from CSeq, for example "12 SUBSCRIBE". A missing CSeq or From throws,
        // and receiveLoop logs it as a bad packet.
        String[] cseqParts = headers.get("cseq").split(" ");
        String method = cseqParts[1];
        String from = headers.get("from");
        // Takes the text between "sip:" and the first ">", so "<sip:1234>;tag=x" gives 1234.
        from = from.substring(from.indexOf("sip:") + 4, from.indexOf('>'));
        boolean ourCall = headers.get("call-id") != null && headers.get("call-id").equals(callId);
        if (lines[0].startsWith("SIP/2.0 ")) {
            // Characters 8 to 10 of "SIP/2.0 200 OK" give the code 200.
            int code = Integer.parseInt(lines[0].substring(8, 11));
            if (method.equals("REGISTER")) {
                // Any code other than 200, even a provisional one, clears registered.
                registered = code == 200;
                Log.i("SIPProvider", "Registration: " + lines[0]);
                if (registered) {
                    startSubscriptions();
                }
            } else if (method.equals("SUBSCRIBE") && code == 200 && subscriptionThread != null) {
                // The CSeq number is the id that sendSubscription was given, so the acknowledged
                // subscription's id is passed to removeSubscription.
                subscriptionThread.removeSubscription(Integer.parseInt(cseqParts[0]));
            } else if (method.equals("INVITE") && ourCall && callState == CallState.CALLING) {
                if (code == 200) {
                    connected();
                } else if (code >= 300) {
                    callEnded();
                }
            }
        } else if (method.equals("NOTIFY")) {
            // a late NOTIFY for a number no longer subscribed would undo its setOffline
            if (DialerService.subscribedNumbers == null || !DialerService.subscribedNumbers.contains(from)) {
                return;
            }
            // Only the exact body "open" marks the number online; any other body marks it offline.
            if (body.equals("open")) {
                databaseHelper.setOnline(from);
            } else {
                databaseHelper.setOffline(from);
            }
        } else if (method.equals("INVITE")) {
            if (callState != CallState.READY) {
                // A second INVITE during any active call gets 486, and the current call is left
                // untouched.
                sendResponse("486 Busy Here", headers, "");
                return;
            }
            callId = headers.get("call-id");
            inviteHeaders = headers;
            // Media is opened before the screen, so acceptCall can put the socket's port into its
            // 200 OK.
            openMedia();
            callState = CallState.RINGING;
            openCallScreen("incoming", from);
        } else if (method.equals("BYE") && ourCall) {
            callEnded();
        } else if (method.equals("INFO")) {
            Log.i("SIPProvider", "DTMF from " + from + ": " + body);
        }
    }

    private void sendResponse(String status, Map<String, String> request, String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        // From, To, Call-ID and CSeq are copied from the request so the switch can match the
        // reply; a missing header is written as "null".
        toSwitch("SIP/2.0 " + status + "\r\nFrom: " + request.get("from") + "\r\nTo: " + request.get("to")
                + "\r\nCall-ID: " + request.get("call-id") + "\r\nCSeq: " + request.get("cseq")
                + "\r\nContent-Length: " + content.length + "\r\n\r\n" + body);
    }

    // ---- presence ----

    private synchronized void startSubscriptions() {
        // Synchronized, so two REGISTER 200s start only one thread; a new thread is made only when
        // none has run yet or the last one has ended.
        if (subscriptionThread == null || !subscriptionThread.isAlive()) {
            subscriptionThread = new SubscriptionThread(this);
            subscriptionThread.start();
        }
    }

    void sendSubscription(String content, int type, int id) {
        // The id doubles as the CSeq that the 200 echoes back for removal; type 1 sends Expires 0,
        // and every other type sends 3600 s.
        sendSip("SUBSCRIBE sip:presence SIP/2.0", "CSeq: " + id + " SUBSCRIBE\r\nExpires: "
                + (type == 1 ? 0 : 3600) + "\r\n", content);
    }

    /**
     * Every queued subscription is acknowledged. When the phone's contacts have changed since,
     * the buddy list is reloaded and a new subscription thread subscribes the difference.
     */
    void onSubscriptionQueueEmpty() {
        final DialerService.BuddyList contacts = DialerService.BuddyList.load(dialerService);
        // Compared as sets, so order and duplicates in subscribedNumbers do not count as a change.
        if (contacts.getNumbers().equals(new HashSet<String>(DialerService.subscribedNumbers))) {
            return;
        }
        // Captured now, so the restart stops the thread that reported the empty queue rather than
        // a replacement.
        final SubscriptionThread current = subscriptionThread;
        new Thread("SubscriptionRestart") {
            @Override
            public void run() {
                current.stopSubscriptions();
                DialerService.buddyList = contacts;
                // No new subscriptions are started after stop.
                if (stunRunning) {
                    startSubscriptions();
                }
            }
        }.start();
    }

    // ---- SMS and balance ----

    public void sendSms(String number, String message) {
        // Sending runs on its own thread.
        new SmsSender(this, number, message).start();
    }

    /** The acknowledgement names no SMS, so it settles the oldest one still pending. */
    private void handleSmsAck() {
        SmsInfo sms = pendingSms.poll();
        // With two SMS pending, the first ack stores the older one as sent; an ack that arrives
        // with nothing pending is dropped.
        if (sms != null) {
            sms.status = 0;
            databaseHelper.insertSms(sms);
        }
    }

    public void checkBalance() {
        // Builds the request text "BALANCE <user>" for BalanceCheckThread.
        new BalanceCheckThread(this, new ByteArray("BALANCE " + user));
    }

    /** Reply body: user balance currency. */
    void handleBalanceResponse(ByteArray response, InetSocketAddress from) {
        // Splits into at most two fields: "u1 12.50 USD" shows "Balance: 12.50 USD", and a reply
        // without a space is shown whole.
        String[] fields = response.toString().trim().split(" ", 2);
        dialerService.showMessage("Balance: " + fields[fields.length - 1]);
    }

    // ---- calls ----

    public void call(String number) {
        // Only one call at a time: a request in any other state is dropped without notice.
        if (callState != CallState.READY) {
            return;
        }
        // A random number and the user form the Call-ID, for example "42@u1".
        callId = RandomUtil.nextInt() + "@" + user;
        // The media socket must exist before the INVITE, so its local port can go into the
        // "m=audio" body.
        openMedia();
        // The state is set before sending, so a fast 200 already finds CALLING.
        callState = CallState.CALLING;
        sendSip("INVITE sip:" + number + " SIP/2.0", "To: <sip:" + number + ">\r\nCall-ID: " + callId
                + "\r\nCSeq: " + (++cseq) + " INVITE\r\n", "m=audio " + mediaSocket.getLocalPort());
        openCallScreen("outgoing", number);
    }

    public void acceptCall() {
        if (callState == CallState.RINGING) {
            // The answer reuses the INVITE's headers and offers this side's media port.
            sendResponse("200 OK", inviteHeaders, "m=audio " + mediaSocket.getLocalPort());
            connected();
        }
    }

    /** Declines a ringing call, or ends one being set up or connected. */
    public void endCall() {
        if (callState == CallState.RINGING) {
            sendResponse("603 Decline", inviteHeaders, "");
        } else if (callState != CallState.READY) {
            // The BYE covers both CALLING and CONNECTED.
            sendSip("BYE sip:peer SIP/2.0", "Call-ID: " + callId + "\r\nCSeq: " + (++cseq) + " BYE\r\n", "");
        }
        // Runs in every case; when nothing was active it changes nothing.
        callEnded();
    }

    public void sendDtmf(String digit) {
        // Digits sent outside a connected call are dropped.
        if (callState == CallState.CONNECTED) {
            sendSip("INFO sip:peer SIP/2.0", "Call-ID: " + callId + "\r\nCSeq: " + (++cseq)
                    + " INFO\r\nContent-Type: application/dtmf\r\n", digit);
        }
    }

    private void openCallScreen(String direction, String number) {
        Intent intent = new Intent(dialerService, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", direction);
        intent.putExtra("number", number);
        // Required when starting an activity from the service's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialerService.startActivity(intent);
    }

    private void sendCallEvent(String event) {
        // Sent only inside the app; from_dialer carries connected, ended or link_quality, the
        // events CallActionReceiver handles.
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("from_dialer", event);
        LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);
    }

    private void connected() {
        // The state is set first, so the media thread's readings, which need CONNECTED, can start
        // at once.
        callState = CallState.CONNECTED;
        sendCallEvent("connected");
        // The thread keeps this call's socket even if a later call replaces mediaSocket.
        final DatagramSocket socket = mediaSocket;
        new Thread("Media") {
            @Override
            public void run() {
                receiveMedia(socket);
            }
        }.start();
    }

    private void callEnded() {
        // Acts once per call: a BYE that arrives after a local endCall changes nothing and
        // broadcasts nothing.
        if (callState != CallState.READY) {
            callState = CallState.READY;
            closeMedia();
            sendCallEvent("ended");
        }
    }

    private void openMedia() {
        try {
            mediaSocket = new DatagramSocket();
            // The 500 ms timeout lets receiveMedia check the clock even during silence.
            mediaSocket.setSoTimeout(500);
        } catch (SocketException e) {
            Log.e("SIPProvider", "media socket: " + e);
        }
    }

    private void closeMedia() {
        if (mediaSocket != null) {
            // Closing the socket makes the media thread's receive fail, which ends its loop.
            mediaSocket.close();
        }
    }

    /** Counts the far end's RTP packets by sequence number; a link-quality reading every 2 s. */
    private void receiveMedia(DatagramSocket socket) {
        // Counts start at zero for each call.
        PacketStatistics.resetReceivedCount();
        PacketStatistics.resetLostCount();
        DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
        long nextReading = System.currentTimeMillis() + 2000;
        while (!socket.isClosed()) {
            try {
                socket.receive(dp);
                // A packet shorter than the 12-byte RTP header is not counted; the sequence number
                // is in bytes 2 and 3.
                if (dp.getLength() >= 12) {
                    byte[] d = dp.getData();
                    PacketStatistics.packetReceived((d[2] & 0xff) << 8 | d[3] & 0xff);
                }
            } catch (SocketTimeoutException e) {
                // a reading is due even when nothing arrives
            } catch (IOException e) {
                break;
            }
            // Readings stay on a 2 s grid counted from the start and are sent only while
            // CONNECTED; with 500 ms timeouts a reading can come up to about half a second late.
            if (System.currentTimeMillis() >= nextReading && callState == CallState.CONNECTED) {
                sendCallEvent("link_quality");
                nextReading += 2000;
            }
        }
    }
}
