package ru.ixsarix.wearmsg.ui.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import stubs.ContactsProvider;
import stubs.SmsProvider;

/** The SMS screens' test set-up: the stand-ins filled, the role and permissions as a test needs. */
final class SmsScreens {
    /**
     * Has the same last ten digits (9001112233) as the contact number written "8 900 111-22-33" in
     * providers(), so the two forms name one person; OTHER has no contact row.
     */
    static final String ANNA = "+79001112233";
    static final String OTHER = "+79991234567";

    private SmsScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void providers() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, "Anna");
        v.put(Phone.NUMBER, "8 900 111-22-33");
        app().getContentResolver().insert(Phone.CONTENT_URI, v);
        long now = System.currentTimeMillis();
        // Noon two days ago in the device's zone, so the first two messages fall on an earlier day
        // than the rest; the sent reply is one minute (60_000 ms) after it.
        long noon = LocalDate.now().minusDays(2).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        sms(ANNA, Telephony.Sms.MESSAGE_TYPE_INBOX, true, noon, "Hi! Are you coming?");
        sms(ANNA, Telephony.Sms.MESSAGE_TYPE_SENT, true, noon + 60_000L, "Yes");
        // The only unread message, five minutes old, so it is the newest in Anna's thread; OTHER's
        // single message is three hours (3 × 3_600_000 ms) old.
        sms(ANNA, Telephony.Sms.MESSAGE_TYPE_INBOX, false, now - 5 * 60_000L, "Bring the cake, please, and the candles too");
        sms(OTHER, Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 3 * 3_600_000L, "Call me");
    }

    static void sms(String address, int type, boolean read, long date, String body) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.TYPE, type);
        v.put(Telephony.Sms.READ, read ? 1 : 0);
        v.put(Telephony.Sms.DATE, date);
        v.put(Telephony.Sms.BODY, body);
        app().getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
    }

    /**
     * The role is made available in every case; held decides whether the app holds it, so
     * role(false) sets up the path where the app is not the SMS app.
     */
    static void role(boolean held) {
        RoleManager roles = app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        if (held) shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
    }

    /** A set-up phone: permissions and the role, the first-launch steps done. */
    static SmsActivity launchReady() {
        providers();
        grantPermissions();
        role(true);
        return Robolectric.buildActivity(SmsActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The cast assumes the latest dialog is an androidx AlertDialog.
     */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Measures and lays out the whole window at 480×4000 px so the RecyclerView binds its rows;
     * the tall height lets every row of a short list be a child at once.
     */
    static RecyclerView list(SmsActivity activity, int id) {
        idle();
        RecyclerView list = activity.findViewById(id);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return list;
    }

    /** The list of the popup menu shown last. */
    static ListView popup() {
        idle();
        // Each shown window adds a root name; the last one is taken to be the newest popup.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return find(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
    }

    /**
     * Depth-first search that returns the first ListView under view, or null when there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static MenuItem popupItem(int position) {
        return (MenuItem) popup().getAdapter().getItem(position);
    }

    /** Picks the popup's item at this position, or with this id (resource ids are past any position). */
    static void choose(int idOrPosition) {
        ListView list = popup();
        int position = idOrPosition;
        // The loop runs only while position is out of range: a value below the item count is taken
        // as a position and skips the search. A larger value is matched against item ids, e.g.
        // 2131230800 with three items becomes the index of the item with that id. If no id
        // matches, position stays out of range.
        for (int i = 0; i < list.getAdapter().getCount() && position >= list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == idOrPosition) position = i;
        }
        list.performItemClick(null, position, 0);
        idle();
    }

    static String text(View row, int id) {
        View view = row.findViewById(id);
        // Gives null for a hidden or gone view, so a test can tell an absent field from an empty
        // one; the cast assumes the id names a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
