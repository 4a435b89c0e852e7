/*
 * Keeps two tables in one SQLite file. Sent SMS rows are added once the SMS server acknowledges
 * them. The presence table holds one row per number, written from NOTIFY bodies and read by
 * isOnline.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvalio.itelmobiledialer.model.SmsInfo;

/**
 * Sent SMS and the buddies' presence.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Schema version 1; onCreate builds both tables the first time the file is opened.
        super(context, "dialer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, message TEXT,"
                + " timestamp INTEGER, status INTEGER)");
        // number is the key, so each buddy has at most one presence row.
        db.execSQL("CREATE TABLE presence (number TEXT PRIMARY KEY, online INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertSms(SmsInfo sms) {
        ContentValues values = new ContentValues();
        values.put("number", sms.number);
        values.put("message", sms.message);
        values.put("timestamp", sms.timestamp);
        values.put("status", sms.status);
        getWritableDatabase().insert("sms", null, values);
    }

    public boolean isOnline(String number) {
        // The number is bound as a query argument rather than joined into the SQL text.
        Cursor c = getReadableDatabase().rawQuery("SELECT online FROM presence WHERE number = ?", new String[]{number});
        try {
            // A number never seen has no row, so moveToFirst fails and the result is false, the
            // same as offline.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    public void setOnline(String number) {
        setPresence(number, 1);
    }

    public void setOffline(String number) {
        setPresence(number, 0);
    }

    private void setPresence(String number, int online) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("online", online);
        // CONFLICT_REPLACE swaps an existing row for the new one, so setOnline followed by
        // setOffline leaves online = 0 instead of failing on the key.
        getWritableDatabase().insertWithOnConflict("presence", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
