/*
 * Drives the launcher's recharge form against the operator stub and checks the message of the
 * dialog that reports each outcome. Each test first registers the dialer service and then builds
 * the launcher. recharge() fills the two text fields and the kind spinner, clicks the button, and
 * waits until a new alert dialog that is not a progress dialog is the latest one. That dialog's
 * message is returned for comparison.
 */
package com.elvalio.itelmobiledialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.maxcaall.LauncherActivity;
import com.elvalio.itelmobiledialer.maxcaall.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends DialerTestBase {
    private LauncherActivity launcher;
    private DialerService service;

    @Before
    public void start() {
        service = startRegistered();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Runs one recharge from the launcher and returns the result dialog's message. */
    private String recharge(int kind, String first, String second) {
        // The dialog showing before the click is kept so that the wait below can tell the result
        // dialog apart from an earlier one, including the previous call's result.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) launcher.findViewById(R.id.number)).setText(first);
        ((EditText) launcher.findViewById(R.id.text)).setText(second);
        ((Spinner) launcher.findViewById(R.id.recharge_kind)).setSelection(kind - 1);
        // The spinner was set to kind - 1 because kinds count from 1 and spinner positions from 0,
        // so kind 3 selects the third entry.
        launcher.findViewById(R.id.recharge).performClick();
        // A progress dialog may be the latest one while the request runs, so only a later
        // non-progress dialog counts as the result.
        await(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void cardRechargeRaisesBalanceAndOkRegistersAgain() {
        // The stub values this card at 250 cents and user 1001 starts with 500, so a successful
        // recharge gives 750 cents, which the balance check shows as 7.50 USD.
        stub.cards.put("999900001111", 250L);
        stub.balances.put("1001", 500L);
        assertEquals("Recharge Successful", recharge(1, "999900001111", "7"));
        service.onStartCommand(new android.content.Intent().putExtra("action", "balance"), 0, 1);
        await(5000, () -> "Balance: 7.50 USD".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the stub's registrations means the wait below proves that pressing OK on the
        // result dialog registers the user again.
        stub.registered.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(5000, () -> stub.registered.containsKey("1001") && SIPProvider.registered);
    }

    @Test
    public void eachRefusalShowsItsOwnDialog() {
        stub.passwords.put("1001", "changed");
        // With the stub's password changed, authentication fails before the PIN is looked at.
        assertEquals("Recharge Failed, Invalid password", recharge(3, "5555", "77"));
        stub.passwords.put("1001", "secret1001");
        // Marking the PIN as spent makes the stub refuse it as a duplicate once the right password
        // is back.
        stub.used.add("pin:5555:77");
        assertEquals("Recharge Failed, Duplicate Request", recharge(3, "5555", "77"));
        assertEquals("Balance transfer Successful", recharge(4, "1002", "1.00"));
        // Kind 2 pays 9.00 against PAY-1, which the stub holds at 10.00, so the amounts differ.
        // Kind 1 with card 000 is unknown to the stub.
        assertEquals("Recharge Failed, Amount Mismatch", recharge(2, "9.00", "PAY-1"));
        assertEquals("Recharge Failed, Invalid Card serial", recharge(1, "000", "1"));
    }
}
