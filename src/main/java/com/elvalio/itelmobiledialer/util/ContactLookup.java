/*
 * Looks up contacts by phone number through the platform PhoneLookup filter, reading one column of
 * the first matching row. The name and the photo URI come straight from that column. The photo
 * bitmap instead takes the contact _ID from it and opens that contact's photo stream. Every path
 * turns errors and misses into null.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/**
 * Name and photo of the contact holding a number. Each returns null when there is no number, no
 * match, no answer from the provider or no permission to ask it.
 */
public final class ContactLookup {

    private ContactLookup() {
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    public static Uri getContactPhotoUri(Context context, String number) {
        String uri = lookup(context, number, PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        // The photo is found through the contact's row id, not through the photo URI column.
        String id = lookup(context, number, PhoneLookup._ID);
        if (id == null) {
            return null;
        }
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        try {
            // The stream is null when the contact has no photo.
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contact);
            if (in == null) {
                return null;
            }
            try {
                // decodeStream gives null for data it cannot decode, and that null is returned
                // unchanged.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // first row's value of one PhoneLookup column
    private static String lookup(Context context, String number, String column) {
        if (number == null || number.length() == 0) {
            return null;
        }
        // Uri.encode escapes characters such as '+' or '#', so the whole number stays one path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor;
        try {
            // Catches the SecurityException thrown when the contacts permission is missing, which
            // is a RuntimeException.
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        } catch (RuntimeException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first match is used when several contacts share the number.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
