/*
 * Stand-in for the phone's SMS provider (authority "sms", Telephony.Sms), which Robolectric does
 * not have. An SQLite table of messages that answers the queries, inserts, updates and deletes
 * the app makes: content://sms (all), content://sms/inbox, content://sms/sent and
 * content://sms/<id>. A message inserted without a thread joins the thread of its number (in
 * any of its written forms), or starts a new one, as on a phone. Every change is notified on content://sms.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class SmsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
                + "address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, "
                + "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER DEFAULT 1, "
                + "status INTEGER DEFAULT -1, body TEXT)");
        return true;
    }

    /** The rows a URI names, as a WHERE clause joined to the caller's selection. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String own = null;
        if (!path.isEmpty()) {
            String last = path.get(path.size() - 1);
            if (last.matches("\\d+")) own = "_id = " + Long.parseLong(last);
            else if (last.equals("inbox")) own = "type = " + Telephony.Sms.MESSAGE_TYPE_INBOX;
            else if (last.equals("sent")) own = "type = " + Telephony.Sms.MESSAGE_TYPE_SENT;
        }
        // Any other last segment, such as outbox, draft or conversations, adds no filter here and
        // so names every message, whereas the real provider filters those by type or groups them
        // by thread.
        return DatabaseUtils.concatenateWhere(own, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("type")) {
            row.put("type", uri.getPath().startsWith("/sent") ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
        }
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        if (!row.containsKey("thread_id")) row.put("thread_id", threadOf(row.getAsString("address")));
        long id = db.insert("sms", null, row);
        changed();
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    /** The thread of an address written in any form of the same number, or a new thread. */
    private long threadOf(String address) {
        try (Cursor c = db.rawQuery("SELECT DISTINCT address, thread_id FROM sms", null)) {
            while (c.moveToNext()) {
                if (sameNumber(c.getString(0), address)) return c.getLong(1);
            }
        }
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(thread_id), 0) + 1 FROM sms", null);
    }

    /**
     * PhoneNumberUtils' loose match, or the same last ten digits: a local form with its own trunk
     * prefix (8 926 ... in Russia) and the international one (+7 926 ...) are one number.
     */
    private static boolean sameNumber(String a, String b) {
        if (PhoneNumberUtils.compare(a, b)) return true;
        String x = a == null ? "" : a.replaceAll("[^0-9]", ""), y = b == null ? "" : b.replaceAll("[^0-9]", "");
        return x.length() >= 10 && y.length() >= 10 && x.endsWith(y.substring(y.length() - 10));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("sms", values, where(uri, selection), selectionArgs);
        if (count > 0) changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("sms", where(uri, selection), selectionArgs);
        if (count > 0) changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }
}
