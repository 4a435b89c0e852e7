package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.maxcaall.R;
import com.elvalio.itelmobiledialer.model.SmsInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends one SMS as a single packet of submessages over UDP. It tries up to three times and stops
 * once the server's acknowledgement has taken it off the provider's pending queue.
 */
final class SmsSender extends Thread {

    private String number;
    private String message;

    final SIPProvider provider;

    public SmsSender(final SIPProvider sipProvider, final String number, final String message) {
        super();
        provider = sipProvider;
        this.number = number;
        this.message = message;
    }

    @Override
    public final void run() {
        final SmsInfo sms = new SmsInfo();
        sms.number = number;
        sms.timestamp = System.currentTimeMillis();
        sms.message = message;
        // Pending until the server acknowledges it, or until every attempt goes unanswered.
        provider.pendingSms.add(sms);
        final ByteArray packet = new ByteArray(2000);
        ByteArray submsg;
        // topadm packet - header
        {
            // Each submessage is laid out as version 1, a subtype, a 16-bit big-endian length and
            // then that many bytes. Bytes 2 and 3 here are placeholders for the payload length,
            // which is written once all submessages are appended.
            packet.appendByte(1/*MAJOR_VERSION*/).appendByte(1/*MINOR_VERSION*/).appendByte(0/*length*/).appendByte(0);
            // begin - submessage SSID
            packet.appendByte(1/*MAJOR_VERSION*/).appendByte(4/*SUBTYPE_SSID*/).appendByte(provider.ssid.length >> 8 & 0xff)
                    .appendByte(provider.ssid.length & 0xff).append(provider.ssid);
            // end - sub message ssid
            // begin - submessage SUBTYPE_SMSC_CHARGING_NUMBER
            packet.appendByte(1/*MAJOR_VERSION*/).appendByte(5/*SUBTYPE_SMSC_CHARGING_NUMBER*/).appendByte(provider.chargingNumber.length >> 8 & 0xff)
                    .appendByte(provider.chargingNumber.length & 0xff).append(provider.chargingNumber);
            // end - sub message charging number
            // begin - submessage SUBTYPE_USERNAME
            if (provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
                packet.appendByte(1/*MAJOR_VERSION*/).appendByte(7/*SUBTYPE_USERNAME*/).appendByte(provider.smsUsername.length >> 8 & 0xff)
                        .appendByte(provider.smsUsername.length & 0xff).append(provider.smsUsername);
            }
            // end - sub message SUBTYPE_USERNAME
            // begin - submessage SUBTYPE_SOURCE_ADDR
            if(provider.sourceNumber.length==0){// if alternative source number is not specified
                // Without a separate source number, the charging number is sent as the source
                // address.
                packet.appendByte(1/*MAJOR_VERSION*/).appendByte(6/*SUBTYPE_SOURCE_ADDR*/).appendByte(provider.chargingNumber.length >> 8 & 0xff)
                        .appendByte(provider.chargingNumber.length & 0xff).append(provider.chargingNumber);
            }
            else{// if alternative source number is set then send that as source_addr
                packet.appendByte(1/*MAJOR_VERSION*/).appendByte(6/*SUBTYPE_SOURCE_ADDR*/).appendByte(provider.sourceNumber.length >> 8 & 0xff)
                        .appendByte(provider.sourceNumber.length & 0xff).append(provider.sourceNumber);
            }
            // end - sub message SUBTYPE_SOURCE_ADDR
            // begin - submessage SUBTYPE_DEST_ADDR
            packet.appendByte(1/*MAJOR_VERSION*/).appendByte(2/*SUBTYPE_DEST_ADDR*/);
            // The length field is taken from the ByteArray built from the string, so it counts
            // that array's bytes.
            submsg = new ByteArray(number);
            packet.appendByte(submsg.length >> 8 & 0xff).appendByte(submsg.length & 0xff).append(submsg);
            // end - submessage SUBTYPE_DEST_ADDR
            // begin - submessage SUBTYPE_MESSAGE
            packet.appendByte(1/*MAJOR_VERSION*/).appendByte(3/*SUBTYPE_MESSAGE*/);
            submsg = new ByteArray(message);
            packet.appendByte(submsg.length >> 8 & 0xff).appendByte(submsg.length & 0xff).append(submsg);
            // end - submessage SUBTYPE_MESSAGE
        }
        // payload length, without the 4 header bytes
        packet.arr[2] = (byte) ((packet.length - 4) >> 8 & 0xff);
        // The length excludes the 4 header bytes. Example: a 300-byte payload gives 0x01 and 0x2C.
        packet.arr[3] = (byte) ((packet.length - 4) & 0xff);
        // Each attempt sends a fresh copy of the finished packet, and attempts are 3 s apart.
        for (int i = 0; i < 3; i++) {
            final ByteArray sendBuf = new ByteArray(2000);
            sendBuf.copy(packet);
            SIPProvider.sendPacket(provider, provider.udpSocket, sendBuf, provider.smsServerAddress);

            try {
                sleep(3000);
                // Once the acknowledgement has taken this SMS off the queue, no further attempts are made.
                if(!provider.pendingSms.contains(sms)) break;
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }
        // Still pending after all attempts: the SMS is taken off the queue and stored with status 1.
        if(provider.pendingSms.remove(sms)) {
            final String text = Html.fromHtml("<p>SMS could not be sent to " + number + "</p>" + "<p>No response from Server!!</p>").toString();
            provider.dialerService.showMessage(text);
            sms.status = 1;
            provider.databaseHelper.insertSms(sms);
        }
    }
}
