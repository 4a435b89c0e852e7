/*
 * Builds the launcher screen and starts the service at once. Call, SMS and balance buttons each
 * send the service a fresh intent whose action extra is call, sms or balance, filled from the
 * number and text fields. The recharge button instead calls RechargeManager directly with the kind
 * chosen in the spinner.
 */
package com.elvalio.itelmobiledialer.maxcaall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.RechargeManager;

/**
 * The start: starts DialerService, and hands it calls, SMS and balance checks. Recharges run from
 * here, as their dialogs need this screen.
 */
public class LauncherActivity extends Activity {
    private EditText number;
    private EditText text;
    private Spinner rechargeKind;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        number = (EditText) findViewById(R.id.number);
        text = (EditText) findViewById(R.id.text);
        rechargeKind = (Spinner) findViewById(R.id.recharge_kind);
        // There is no action extra, so onStartCommand only makes sure the service is running.
        startService(new Intent(this, DialerService.class));
    }

    public void onClick(View view) {
        // The number is trimmed; the SMS text goes as typed and is trimmed only for recharges.
        String first = number.getText().toString().trim();
        String second = text.getText().toString();
        Intent intent = new Intent(this, DialerService.class);
        switch (view.getId()) {
            case R.id.call:
                startService(intent.putExtra("action", "call").putExtra("number", first));
                break;
            case R.id.sms:
                startService(intent.putExtra("action", "sms").putExtra("number", first).putExtra("text", second));
                break;
            case R.id.balance:
                startService(intent.putExtra("action", "balance"));
                break;
            case R.id.recharge:
                // Spinner positions start at 0, so the first item is kind 1 and the second is kind
                // 2.
                int kind = rechargeKind.getSelectedItemPosition() + 1;
                // Only kind 2 also passes the currency and payment-method resources.
                if (kind == 2) {
                    new RechargeManager(this).recharge(kind, first, second.trim(),
                            getString(R.string.payment_currency), getString(R.string.payment_method));
                } else {
                    new RechargeManager(this).recharge(kind, first, second.trim());
                }
                break;
            default:
                break;
        }
    }
}
