/*
 * Content provider for tests that answers contact queries with one fixed row per data kind and
 * serves the static image file for any opened URI. Queries need selectionArgs with the data kind
 * first and the contact id "7" second. Any other id or a null array yields an empty cursor with
 * the requested columns.
 */
package com.evdavia.mwl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's data for the tests: one contact, Jana Nová (id 7), in the contacts authority, and
 * under any other authority a PNG file that a test sets.
 */
public class TestContentProvider extends ContentProvider {
    /**
     * Set by a test before a URI is opened; openFile opens it read-only.
     */
    public static File image;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The columns are the caller's projection, so each row's values must match the
        // projection's order and count.
        final MatrixCursor cursor = new MatrixCursor(projection);
        if (selectionArgs == null || !"7".equals(selectionArgs[1])) return cursor;
        final String kind = selectionArgs[0];
        // Only the name, phone, email and postal kinds get a row; any other kind gets the empty
        // cursor.
        if (kind.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
            cursor.addRow(new Object[] { "Jana", "Nov\u00e1" });
        else if (kind.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
            cursor.addRow(new Object[] { ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, "+421900123456" });
        else if (kind.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
            cursor.addRow(new Object[] { ContactsContract.CommonDataKinds.Email.TYPE_WORK, null, "jana@example.org" });
        else if (kind.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
            cursor.addRow(new Object[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, null, "Hlavn\u00e1 1", "", "Bratislava", "81101" });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, whatever its authority.
        return "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing: insert returns no URI, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
