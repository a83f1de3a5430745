/*
 * Loads every phone number in the address book into an in-memory list of Contact, each with the
 * number's type label and a thumbnail bitmap, and answers lookups from that list. reload, getAll
 * and findByNumber share the object's lock, so a lookup never sees a half-filled list. Without
 * READ_CONTACTS the list stays empty and needsReload stays true.
 */
package helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.Contact;
import util.PhoneFormatter;

/** The address book's phones, read from ContactsContract once the permission is there. */
public final class ContactsHelper {
    private static final String TAG = "Contacts";
    private final Context context;
    private final List<Contact> contacts = new ArrayList<>();
    private boolean loaded;

    public ContactsHelper(Context context) {
        this.context = context;
    }

    public boolean hasPermissions() {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Contacts are used only with the permission. */
    public boolean isEnabled() {
        return hasPermissions();
    }

    public boolean needsReload() {
        return !loaded;
    }

    /** Reads all phones anew; the reason goes to the log. */
    public synchronized void reload(String reason) {
        Log.d(TAG, "reload: " + reason);
        contacts.clear();
        loaded = false;
        if (!hasPermissions()) return;
        String[] columns = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_THUMBNAIL_URI};
        // Rows come sorted by display name, and the cursor's column indexes below follow the order
        // of the columns array.
        try (Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, columns, null, null, Phone.DISPLAY_NAME)) {
            // A null cursor leaves loaded false, just as a missing permission does.
            if (c == null) return;
            while (c.moveToNext()) {
                // getTypeLabel turns the type code into its label, and for a custom type it
                // returns the stored label instead.
                String detail = Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString();
                contacts.add(new Contact(c.getString(0), c.getString(1), detail, photo(c.getString(4))));
            }
        }
        loaded = true;
    }

    private Bitmap photo(String uri) {
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            // Any failure to open or decode gives a null photo and a warning, and the reload goes
            // on.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "photo: " + e.getMessage());
            return null;
        }
    }

    public synchronized List<Contact> getAll() {
        // Returns a copy, so callers can iterate over it while a reload clears the list.
        return new ArrayList<>(contacts);
    }

    /** The contact whose number is the same once both are normalized, or null. */
    public synchronized Contact findByNumber(String number) {
        String wanted = PhoneFormatter.normalize(number);
        for (Contact contact : contacts) {
            if (PhoneFormatter.normalize(contact.getNumber()).equals(wanted)) return contact;
        }
        return null;
    }
}
