/*
 * Starts recharge requests and provides the static helpers for the recharge server's form-post
 * protocol. recharge reads the server URL and the credentials from string resources and hands
 * them, with the payment parameters, to a RechargeTask. requestAuth fetches a nonce, and
 * encryptPassword hashes the password with that nonce. parseResponse splits pipe-separated
 * replies, and getResponseDescription turns status codes into text.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.maxcaall.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts recharges against the recharge server named in the settings. Its answers are
 * "code|description" or, for a nonce, "code|nonce".
 */
public final class RechargeManager {
    final Context context;

    public RechargeManager(Context context) {
        this.context = context;
    }

    /**
     * Payment type 1 card (card number, serial), 2 online payment (amount, reference, currency,
     * method), 3 PIN (number, password), 4 balance transfer (number to recharge, amount).
     */
    public void recharge(int paymentType, String... params) {
        // Credentials are read from resources on each call, and params are passed through in the
        // order listed above.
        new RechargeTask(this, context.getString(R.string.recharge_url), context.getString(R.string.user),
                context.getString(R.string.password), paymentType).execute(params);
    }

    static String[] parseResponse(String response) {
        String[] fields = response.split("\\|");
        // The first field must be an optional minus sign followed by digits; e.g. "0|ab12" gives
        // {"0", "ab12"}, while "OK" or an empty reply gives null.
        return fields[0].matches("-?\\d+") ? fields : null;
    }

    static AuthResponse requestAuth(String url, String user) {
        // Uses a fresh client for each call and shuts it down in finally, so no connection
        // outlives the request.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("type", "auth"));
            pairs.add(new BasicNameValuePair("user", user));
            post.setEntity(new UrlEncodedFormEntity(pairs));
            HttpResponse response = client.execute(post);
            // Trims the body so that surrounding whitespace, such as a trailing newline, does not
            // end up in the nonce.
            String[] fields = parseResponse(EntityUtils.toString(response.getEntity()).trim());
            AuthResponse auth = new AuthResponse();
            if (fields != null) {
                // A code too large for an int throws NumberFormatException, which the catch below
                // treats as a failure.
                auth.statusCode = Integer.parseInt(fields[0]);
                // The nonce is taken only on status 0 with a second field present; otherwise it
                // stays null.
                if (auth.statusCode == 0 && fields.length > 1) {
                    auth.nonce = fields[1];
                }
            }
            return auth;
        } catch (Exception e) {
            Log.e("Recharge", "auth request failed: " + e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /** Hex MD5 of user:nonce:password, so the password itself is never sent. */
    static String encryptPassword(String nonce, String user, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((user + ":" + nonce + ":" + password).getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the result back to the full 32 hex
        // digits of the 16-byte digest.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Maps server status codes to text: 103 and 109 share one message, and any unlisted code gives
     * "Unknown response".
     */
    static String getResponseDescription(int code) {
        switch (code) {
            case 0: return "Success";
            case 101: return "Internal server error";
            case 103: case 109: return "Invalid user";
            case 105: return "Insufficient parameter";
            case 108: return "Invalid password";
            case 110: return "No recharge history";
            case 114: return "Invalid parameter";
            case 118: return "Balance transfer successful";
            case 119: return "Invalid card serial";
            case 120: return "Payment failure";
            case 121: return "Recharge count out of range";
            case 122: return "Recharge history found";
            case 123: return "Amount mismatch";
            case 124: return "Currency mismatch";
            case 125: return "Duplicate request";
            case 130: return "Incomplete payment";
            case 131: return "Transaction cancelled";
            case 132: return "Payment refused by acquirer";
            case 133: return "Uncertain payment";
            default: return "Unknown response";
        }
    }
}
