package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MessagingTest extends DialerTestBase {

    private static Intent action(String action, String number, String text) {
        return new Intent().putExtra("action", action).putExtra("number", number).putExtra("text", text);
    }

    /** The stored SMS as "number text status" lines. */
    private static String stored() {
        StringBuilder rows = new StringBuilder();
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
        service.onStartCommand(action("sms", "2002", "grüße"), 0, 2);
        await(5000, () -> received("2002", "grüße") && stored().endsWith("2002 grüße 0\n"));
    }

    @Test
    public void smsWithoutAnswerShowsFailureAndIsStoredWithStatus1() {
        stub.smsSilent = true;
        DialerService service = startRegistered();
        service.onStartCommand(action("sms", "2003", "lost"), 0, 1);
        await(15000, () -> stored().equals("2003 lost 1\n"));
        assertEquals("SMS could not be sent to 2003\n\nNo response from Server!!", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void balanceShowsTheStubsBalanceForTheUser() {
        stub.balances.put("1001", 1234L);
        DialerService service = startRegistered();
        service.onStartCommand(action("balance", null, null), 0, 1);
        await(5000, () -> "Balance: 12.34 USD".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactsAreSubscribedAndPresenceFollowsTheContacts() throws Exception {
        stub.passwords.put("1003", "secret1003");
        new Party("1002", "secret1002");
        new Party("1003", "secret1003");
        contacts.add(new String[]{"1002", "Bob"});
        contacts.add(new String[]{"100-3", "Carol"});
        DialerService service = startRegistered();
        DatabaseHelper db = SIPProvider.getInstance().databaseHelper;
        await(10000, () -> stub.subscriptions.get("1001").equals(Set.of("1002", "1003"))
                && db.isOnline("1002") && db.isOnline("1003"));
        // acknowledged entries leave the queue, which then holds every buddy as subscribed
        await(10000, () -> DialerService.subscribedNumbers.size() == 2);
        contacts.remove(1);
        await(15000, () -> stub.subscriptions.get("1001").equals(Set.of("1002")) && !db.isOnline("1003"));
        assertFalse(DialerService.subscribedNumbers.contains("1003"));
    }
}
