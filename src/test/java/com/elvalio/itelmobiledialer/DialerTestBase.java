/*
 * Gives Robolectric tests a running operator stub and a fake contacts provider before each test.
 * After each test it destroys the service and restores the stub's defaults. Tests start
 * DialerService with startService or startRegistered, drive the main looper with await, and play a
 * second SIP user over UDP with Party. The static contacts list feeds the Contacts provider, so
 * tests add rows to it before the service looks up names.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import operator.OperatorStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the operator stub and, per test, DialerService as Android would; the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public abstract class DialerTestBase {
    /**
     * Rows are {number, name}. The list is static because Robolectric creates the provider
     * instance itself, and it is cleared before each test.
     */
    protected static final List<String[]> contacts = new ArrayList<String[]>();
    protected OperatorStub stub;
    private ServiceController<DialerService> service;

    @Before
    public void startStub() {
        stub = OperatorStub.start();
        contacts.clear();
        // Registers Contacts under the contacts authority, so ContactsContract queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopService() {
        if (service != null) {
            // Destroying the service runs its onDestroy before the next test builds a new one.
            service.destroy();
        }
        // Restores the silence flags and the default operator, DNS and password entries that a
        // test may have changed, so every test starts from the same stub state.
        stub.udpProvisioningSilent = stub.streamProvisioningSilent = stub.smsSilent = false;
        stub.operators.put("4711", "127.0.0.1:15060");
        stub.dnsNames.put("switch.operator.test", "127.0.0.1");
        stub.passwords.put("1001", "secret1001");
    }

    protected DialerService startService() {
        // create() runs only onCreate, and the controller is kept so that stopService can destroy
        // the service.
        service = Robolectric.buildService(DialerService.class).create();
        return service.get();
    }

    protected DialerService startRegistered() {
        DialerService s = startService();
        // Registration against the stub gets up to 10 s before the test fails.
        await(10000, () -> SIPProvider.registered);
        return s;
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms, and each round idles the main looper so that callbacks posted to it
        // run on the test thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not met in " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle flushes any work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second registered user, played by a plain UDP client. */
    protected static final class Party {
        public final DatagramSocket socket;
        public final String user;

        public Party(String user, String password) throws Exception {
            this.user = user;
            socket = new DatagramSocket();
            // Every receive waits at most 10 s and then throws SocketTimeoutException.
            socket.setSoTimeout(10000);
            // Registers with the stub, sending the password as the Authorization value, and blocks
            // until a 200 reply arrives.
            send("REGISTER sip:switch SIP/2.0", "CSeq: 1 REGISTER\r\nCall-ID: r" + user + "\r\nAuthorization: " + password, "");
            receive("SIP/2.0 200");
        }

        public void send(String startLine, String headers, String body) throws Exception {
            byte[] b = (startLine + "\r\nFrom: <sip:" + user + ">\r\n" + headers + "\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
            // Port 15060 is the switch address that stopService restores for operator 4711.
            socket.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", 15060)));
        }

        /** The next message that starts with prefix, other messages skipped. */
        public String receive(String prefix) throws Exception {
            while (true) {
                // Datagrams longer than 4096 bytes are cut off.
                DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
                socket.receive(dp);
                String m = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8);
                // Messages that do not match are dropped, not kept for a later receive.
                if (m.startsWith(prefix)) {
                    return m;
                }
            }
        }
    }

    /** The phone's contacts: rows of number and name. */
    public static final class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : contacts) {
                // On phone_lookup URIs, only the row whose number equals the decoded last path
                // segment matches; any other URI returns every row.
                if (uri.getPath().startsWith("/phone_lookup") && !uri.getLastPathSegment().equals(row[0])) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only data1 (the number) and display_name (the name) are filled; every other
                    // column, _ID and photo URI included, reads null.
                    values[i] = projection[i].equals("data1") ? row[0] : projection[i].equals("display_name") ? row[1] : null;
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Nothing needs setting up, because each query reads its rows from contacts.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
