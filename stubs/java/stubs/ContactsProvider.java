/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not have. An SQLite table of phones under ContactsContract's column names that
 * answers queries on the phones URI (CommonDataKinds.Phone.CONTENT_URI); a phone is added by an
 * insert on that URI (the real provider goes through raw contacts and data rows).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Phone.DISPLAY_NAME
                + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER DEFAULT " + Phone.TYPE_MOBILE
                + ", " + Phone.LABEL + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so every query under the authority reads the one phones table,
        // whereas the real provider answers each URI (contacts, raw contacts, data, phone lookup)
        // from its own rows.
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("phones", null, values);
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("phones", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("phones", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }
}
