/*
 * An AsyncTask whose doInBackground builds a query for the provider's DNS name. It sends the query
 * from a fresh socket to the server at the provider's current DNS index and waits for a single
 * reply. onPostExecute then passes any reply to handleDnsResponse on the main thread, the same
 * method the receive loop calls.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Asks the current DNS server for the switch on a socket of its own, in case the answer to the
 * query sent on the signalling socket is lost, and hands the answer to the provider.
 */
final class DnsFallbackTask extends AsyncTask<Void, Void, DatagramPacket> {
    private final SIPProvider provider;
    /**
     * Used only in the log line of a failed attempt.
     */
    private final byte attempt;

    DnsFallbackTask(SIPProvider provider, byte attempt) {
        this.provider = provider;
        this.attempt = attempt;
    }

    @Override
    protected DatagramPacket doInBackground(Void... params) {
        ByteArray query = new ByteArray();
        SIPProvider.buildDnsQuery(query, provider.getDnsQueryName());
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive waits at most 3 s; a timeout throws, is logged and ends as a null result.
            socket.setSoTimeout(3000);
            DatagramPacket dp = new DatagramPacket(query.arr, query.offset, query.length,
                    SIPProvider.getDnsAddresses(provider)[SIPProvider.getDnsIndex(provider)]);
            socket.send(dp);
            // 512 bytes is the classic DNS-over-UDP limit; a longer reply is cut off.
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            return answer;
        } catch (Exception e) {
            Log.i("SIPProvider", "DNS fallback " + attempt + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(DatagramPacket answer) {
        // Null means no reply or an error that was already logged, so nothing changes.
        if (answer != null) {
            provider.handleDnsResponse(answer.getData(), answer.getLength());
        }
    }
}
