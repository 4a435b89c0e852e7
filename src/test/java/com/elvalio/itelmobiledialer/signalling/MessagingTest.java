/*
 * Checks SMS, balance and presence through the dialer service against the operator stub. stored()
 * reads the app's sms table directly from the database held by the SIP provider. received() looks
 * for a message the stub saw from user 1001. Together they let each test compare what the far side
 * got with what the app kept. Each test starts and registers the service itself, after making any
 * stub settings and contact entries.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessagingTest extends DialerTestBase {

    private static Intent action(String action, String number, String text) {
        return new Intent().putExtra("action", action).putExtra("number", number).putExtra("text", text);
    }

    /** The stored SMS as "number text status" lines. */
    private static String stored() {
        StringBuilder rows = new StringBuilder();
        // In this table status 0 marks a sent message and 1 a failed one, as the tests below
        // expect.
        Cursor c = SIPProvider.getInstance().databaseHelper.getReadableDatabase().rawQuery("SELECT number, message, status FROM sms", null);
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append('\n');
        }
        c.close();
        return rows.toString();
    }

    private boolean received(String number, String text) {
        return stub.smsReceived.stream().anyMatch(s -> Arrays.equals(s, new String[]{"1001", number, text}));
    }

    @Test
    public void smsToTwoNumbersArrivesAndIsStoredAsSent() {
        DialerService service = startRegistered();
        service.onStartCommand(action("sms", "2001", "hello"), 0, 1);
        await(5000, () -> received("2001", "hello") && stored().equals("2001 hello 0\n"));
        // This text is not ASCII, so the test checks that it survives encoding on the way out and
        // into the database.
        service.onStartCommand(action("sms", "2002", "grüße"), 0, 2);
        await(5000, () -> received("2002", "grüße") && stored().endsWith("2002 grüße 0\n"));
        // two at once: each acknowledgement settles one of them
        service.onStartCommand(action("sms", "2003", "one"), 0, 3);
        service.onStartCommand(action("sms", "2004", "two"), 0, 4);
        await(5000, () -> stored().contains("2003 one 0\n") && stored().contains("2004 two 0\n"));
    }

    @Test
    public void smsWithoutAnswerShowsFailureAndIsStoredWithStatus1() {
        // With the stub silent no SMS is acknowledged, so both messages fail only after a timeout,
        // which is why the wait below runs 15 seconds.
        stub.smsSilent = true;
        DialerService service = startRegistered();
        service.onStartCommand(action("sms", "2003", "lost"), 0, 1);
        service.onStartCommand(action("sms", "2004", "gone"), 0, 2);
        await(15000, () -> stored().split("\n").length == 2);
        // each failed SMS is stored with its own number and text
        assertTrue(stored().contains("2003 lost 1\n") && stored().contains("2004 gone 1\n"));
        // Only the latest toast can be read, and either failure may come last, so the pattern
        // accepts 2003 or 2004.
        assertTrue(ShadowToast.getTextOfLatestToast().trim().matches("SMS could not be sent to 200[34]\n\nNo response from Server!!"));
    }

    @Test
    public void balanceShowsTheStubsBalanceForTheUser() throws Exception {
        stub.balances.put("1001", 1234L);
        DialerService service = startRegistered();
        service.onStartCommand(action("balance", null, null), 0, 1);
        await(5000, () -> "Balance: 12.34 USD".equals(ShadowToast.getTextOfLatestToast()));
        // the connection is closed once the exchange is over
        BalanceCheckThread check = new BalanceCheckThread(SIPProvider.getInstance(), new ByteArray("BALANCE 1001"));
        check.join();
        assertTrue(check.socket.isClosed());
    }

    @Test
    public void contactsAreSubscribedAndPresenceFollowsTheContacts() throws Exception {
        stub.passwords.put("1003", "secret1003");
        // Both buddies register first, so the stub reports them as open when the dialer
        // subscribes.
        new Party("1002", "secret1002");
        new Party("1003", "secret1003");
        contacts.add(new String[]{"1002", "Bob"});
        // The contact is stored as 100-3 but the stub must see 1003, so the dash is dropped before
        // subscribing.
        contacts.add(new String[]{"100-3", "Carol"});
        DialerService service = startRegistered();
        DatabaseHelper db = SIPProvider.getInstance().databaseHelper;
        await(10000, () -> Set.of("1002", "1003").equals(stub.subscriptions.get("1001"))
                && db.isOnline("1002") && db.isOnline("1003"));
        // acknowledged entries leave the queue, which then holds every buddy as subscribed
        await(10000, () -> DialerService.subscribedNumbers.size() == 2);
        // Removing Carol's contact must unsubscribe 1003 and mark it offline, which is given a
        // longer wait.
        contacts.remove(1);
        await(15000, () -> Set.of("1002").equals(stub.subscriptions.get("1001")) && !db.isOnline("1003"));
        assertFalse(DialerService.subscribedNumbers.contains("1003"));
    }
}
