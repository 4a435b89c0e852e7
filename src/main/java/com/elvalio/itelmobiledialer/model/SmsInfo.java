/*
 * A plain mutable record; DatabaseHelper.insertSms copies its four fields into an sms row.
 */
package com.elvalio.itelmobiledialer.model;

/**
 * One SMS as stored: status 0 sent, 1 failed.
 */
public final class SmsInfo {
    public String number;
    public String message;
    public long timestamp;
    public int status;
}
