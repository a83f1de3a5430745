/*
 * Mirrors the system SMS table in two LiveData lists. The constructor registers an observer for
 * the table and its sub-URIs on the main looper, so every provider change triggers refresh; the
 * write methods also call refresh themselves after each change. refresh reads every row, compares
 * it by value with the previous list and publishes both the full list and the rows that differ.
 * LiveData.setValue must run on the main thread, so refresh and every method that calls it must
 * run there too.
 */
package ru.ixsarix.wearmsg.common.sms;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permission.PermissionSets;

/**
 * The system SMS provider (Telephony.Sms): reads all messages into a live list, with the
 * messages new or changed since the last read in a second one, follows the provider's changes,
 * sends, stores, marks read and deletes.
 */
public final class SmsRepository {
    private static final String TAG = "SmsRepository";
    /**
     * The cursor is read by position, so the indexes in refresh depend on this order: 0 id, 1
     * thread, 2 address, 3 date, 4 date sent, 5 read, 6 type, 7 body.
     */
    private static final String[] COLUMNS = {Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ, Telephony.Sms.TYPE, Telephony.Sms.BODY};
    private final Context context;
    /**
     * Starts as an empty list, so the first refresh can use it as the known set without a null
     * check.
     */
    private final MutableLiveData<List<SmsMessage>> messages = new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<List<SmsMessage>> updates = new MutableLiveData<>(Collections.emptyList());

    public SmsRepository(Context context) {
        this.context = context;
        // With notifyForDescendants true, changes under sub-URIs, such as a single message row,
        // also reach the observer.
        context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        refresh();
                    }
                });
    }

    public boolean hasSmsPermissions() {
        for (String permission : PermissionSets.INSTANCE.smsPermissions()) {
            // Missing any one of the three permissions makes the result false.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** All messages in id order, as last read. */
    public MutableLiveData<List<SmsMessage>> getMessages() {
        return messages;
    }

    /** The messages that the last read found new or changed. */
    public MutableLiveData<List<SmsMessage>> getUpdates() {
        return updates;
    }

    /** Reads the provider anew; nothing without the SMS permissions. */
    public void refresh() {
        List<SmsMessage> all = new ArrayList<>();
        // Without the permissions the list stays empty, so messages is set to an empty list and
        // updates lists nothing.
        if (hasSmsPermissions()) {
            try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, COLUMNS, null, null,
                    Telephony.Sms._ID)) {
                // query may return null; the null check then ends the loop at once with no rows.
                while (c != null && c.moveToNext()) {
                    // Every type other than inbox, such as sent, draft or queued, becomes Outbox;
                    // a null address or body becomes "", and isMms is always false here.
                    all.add(new SmsMessage(c.getLong(0), c.getInt(1),
                            c.getInt(6) == Telephony.Sms.MESSAGE_TYPE_INBOX ? SmsMessage.MessageDirection.Inbox
                                    : SmsMessage.MessageDirection.Outbox,
                            false, new Date(c.getLong(3)), new Date(c.getLong(4)),
                            c.getString(2) == null ? "" : c.getString(2),
                            c.getString(7) == null ? "" : c.getString(7), c.getInt(5) != 0));
                }
            }
        }
        // The HashSet gives fast lookups by data-class equality. Example: previous rows 1 unread
        // and 2, new rows 1 read, 2 and 3 give changed [1, 3]. A deleted row never appears, and
        // the first refresh reports every row.
        Set<SmsMessage> known = new HashSet<>(messages.getValue());
        List<SmsMessage> changed = new ArrayList<>();
        for (SmsMessage sms : all) {
            if (!known.contains(sms)) changed.add(sms);
        }
        Log.d(TAG, "refresh: " + all.size() + " messages, " + changed.size() + " changed");
        // messages is set before updates, so an observer of updates that reads messages already
        // sees the new list.
        messages.setValue(all);
        updates.setValue(changed);
    }

    /** Sends the message's body to its address; false where sending failed. */
    public boolean storeMessage(SmsMessage sms) {
        try {
            // No sent or delivery intents are passed, so true only means the call returned without
            // an exception, not that the message arrived. This method writes nothing to the
            // provider; saveToProvider does that.
            SmsManager.getDefault().sendTextMessage(sms.getAddress(), null, sms.getBody(), null, null);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "send: " + e.getMessage());
            return false;
        }
    }

    /** Writes a sent message into the provider's sent box. */
    public boolean saveToProvider(SmsMessage sms) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sms.getAddress());
        values.put(Telephony.Sms.BODY, sms.getBody());
        values.put(Telephony.Sms.DATE, sms.getDate().getTime());
        values.put(Telephony.Sms.DATE_SENT, sms.getDateSent().getTime());
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
        // insert returns null when no row was made, which gives false.
        boolean saved = context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values) != null;
        // Refreshes even when the insert failed, so the lists match the provider either way.
        refresh();
        return saved;
    }

    public boolean markRead(List<SmsMessage> list) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = String.valueOf(list.get(i).getId());
        // Example: ids 5, 9 and 12 give "_id IN (?,?,?)" with the arguments "5", "9" and "12", so
        // the ids go in as bound arguments, not as text in the clause.
        String where = Telephony.Sms._ID + " IN (" + String.join(",", Collections.nCopies(ids.length, "?")) + ")";
        int count = context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, where, ids);
        refresh();
        // True when at least one row was updated, so some of the given ids may have matched
        // nothing.
        return count > 0;
    }

    public boolean deleteMessage(long id) {
        return delete(Telephony.Sms._ID + " = ?", id);
    }

    public boolean deleteThread(int threadId) {
        // The int thread id widens to long for the shared delete, which removes every message of
        // the thread.
        return delete(Telephony.Sms.THREAD_ID + " = ?", threadId);
    }

    private boolean delete(String where, long value) {
        // The single value is bound to the clause's one placeholder.
        int count = context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, where, new String[]{String.valueOf(value)});
        refresh();
        return count > 0;
    }
}
