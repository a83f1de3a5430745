/*
 * Covers the new-chat screen of SmsActivity. The recipient field filters the candidates, and
 * sending either opens a chat or sets an error on the field. With contacts disabled, only numbers
 * are accepted, and SENDTO intents prefill a formatted number. The per-chat action runs the saved
 * filters and records what it did in the action log. newChat seeds one extra contact, Anton,
 * before the activity is built and then opens the new-chat destination from the menu.
 */
package ru.ixsarix.wearmsg.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixsarix.wearmsg.ui.sms.SmsScreens.*;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import model.Filter;
import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.ActionLog;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.ui.actionlog.ActionLogActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsNewChatTest {

    /**
     * The contact is inserted after providers() and before the activity is built, so it is present
     * when the screen first loads its candidates.
     */
    private static SmsActivity newChat() {
        providers();
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, "Anton");
        v.put(Phone.NUMBER, "+7 911 000-00-01");
        app().getContentResolver().insert(Phone.CONTENT_URI, v);
        grantPermissions();
        role(true);
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.new_chat);
        idle();
        assertEquals(R.id.new_chat_dest, activity.getNavController().getCurrentDestination().getId());
        return activity;
    }

    /** Types into the recipient field and waits out the filter's pause. */
    private static RecyclerView type(SmsActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.recipient_input)).setText(text);
        Thread.sleep(1500);
        return list(activity, R.id.recycler_view);
    }

    /**
     * The end icon of the recipient field acts as send here; idling lets the resulting navigation
     * or error display finish.
     */
    private static void send(SmsActivity activity) {
        activity.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
    }

    /**
     * Returns null when the field shows no error.
     */
    private static CharSequence error(SmsActivity activity) {
        return ((TextInputLayout) activity.findViewById(R.id.recipient_layout)).getError();
    }

    @Test
    public void recipientFilterPicksTheChat() throws InterruptedException {
        SmsActivity activity = newChat();
        assertEquals(2, list(activity, R.id.recycler_view).getChildCount());
        // "An" still matches two rows, so send is refused; "Ann" narrows it to one, clears the
        // error, and send opens Anna's chat with its three messages.
        assertEquals(2, type(activity, "An").getChildCount());
        send(activity);
        assertEquals("Several contacts match: type more", error(activity).toString());
        assertEquals(1, type(activity, "Ann").getChildCount());
        assertNull(error(activity));
        send(activity);
        assertEquals(R.id.sms_chat, activity.getNavController().getCurrentDestination().getId());
        assertEquals("Anna", activity.getSupportActionBar().getSubtitle());
        assertEquals(3, list(activity, R.id.message_list).getChildCount());

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.new_chat);
        idle();
        // "abc" matches nothing and is not a number, so send reports an error, while a full
        // international number opens a chat titled with that number.
        assertEquals(0, type(activity, "abc").getChildCount());
        send(activity);
        assertEquals("Not a valid phone number", error(activity).toString());
        type(activity, "+79005550000");
        send(activity);
        assertEquals("+79005550000", activity.getSupportActionBar().getSubtitle());

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.new_chat);
        idle();
        // Tapping the single matching row opens a chat titled with the contact's name.
        type(activity, "Anton").getChildAt(0).performClick();
        idle();
        assertEquals("Anton", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void withoutContactsOnlyNumbersAreTaken() throws InterruptedException {
        providers();
        shadowOf(app()).grantPermissions("android.permission.READ_SMS", "android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS");
        role(true);
        // READ_CONTACTS is never granted here, and the contacts check is disabled, so no contacts
        // prompt blocks the screen.
        AppContainer.config.getSettings().setContactsCheckDisabled(true);
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.new_chat);
        idle();
        assertEquals("Number (no access to contacts)",
                ((TextInputLayout) activity.findViewById(R.id.recipient_layout)).getHint().toString());
        // A name finds nothing without contact access, but Anna's number opens her existing chat
        // with three messages.
        assertEquals(0, type(activity, "Ann").getChildCount());
        type(activity, ANNA);
        send(activity);
        assertEquals(ANNA, activity.getSupportActionBar().getSubtitle());
        assertEquals(3, list(activity, R.id.message_list).getChildCount());
    }

    @Test
    public void sendToIntentsOpenTheNewChat() {
        providers();
        grantPermissions();
        role(true);
        // A smsto: URI with a local-form number and a body query opens the new-chat screen with
        // the number rewritten to "+7 900 111-22-33".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:89001112233?body=hi"));
        ActivityController<SmsActivity> controller = Robolectric.buildActivity(SmsActivity.class, intent).setup();
        SmsActivity activity = controller.get();
        idle();
        assertEquals(R.id.new_chat_dest, activity.getNavController().getCurrentDestination().getId());
        assertEquals("+7 900 111-22-33", ((EditText) activity.findViewById(R.id.recipient_input)).getText().toString());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A second SENDTO intent delivered to the running activity through newIntent refills the
        // field with the formatted number.
        controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+79991234567")));
        idle();
        assertEquals("+7 999 123-45-67", ((EditText) activity.findViewById(R.id.recipient_input)).getText().toString());
    }

    @Test
    public void chatActionRunsTheMatchingFilters() {
        SmsActivity activity = launchReady();
        AppContainer.INSTANCE.getFilterStore().save(new Filter("cake",
                new java.util.ArrayList<>(List.of(new Filter.Condition(Filter.Condition.Type.Text, "cake"))),
                new java.util.ArrayList<>(List.of(new Filter.Action(Filter.Action.Type.Delete, 0)))));
        // The "cake" Delete filter matches nothing in the second chat: all 4 rows stay, and the
        // log stays empty.
        list(activity, R.id.list).getChildAt(1).performLongClick();
        choose(R.id.chatAction);
        assertEquals(4, count());
        assertTrue(AppContainer.config.getActionLog().getItems().isEmpty());

        list(activity, R.id.list).getChildAt(0).performLongClick();
        choose(R.id.chatAction);
        // In the first chat it removes one message and logs a Delete with Anna's number as the
        // subject.
        assertEquals(3, count());
        ActionLog.LogItem item = AppContainer.config.getActionLog().getItems().get(0);
        assertEquals(ActionLog.Operation.Delete, item.getOperation());
        assertEquals(ANNA, item.getSubject());
        shadowOf(activity).clickMenuItem(R.id.actions_log);
        Intent log = shadowOf(activity).getNextStartedActivity();
        ActionLogActivity screen = Robolectric.buildActivity(ActionLogActivity.class, log).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Measured and laid out by hand so the RecyclerView creates its row views before they are
        // counted.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(1, rows.getChildCount());
        assertEquals(ANNA, text(rows.getChildAt(0), R.id.tv_subject));
    }

    @Test
    public void chatActionRules() {
        SmsActivity activity = launchReady();
        sms("900", Telephony.Sms.MESSAGE_TYPE_INBOX, false, System.currentTimeMillis(), "code 1");
        sms("+7900", Telephony.Sms.MESSAGE_TYPE_INBOX, false, System.currentTimeMillis(), "code 2");
        // Three filters are saved: short-number senders are marked read, senders containing "999"
        // are forwarded, and text "CAKE" is deleted.
        save(new Filter.Condition(Filter.Condition.Type.ShortNumber, ""), new Filter.Action(Filter.Action.Type.MarkRead, 0));
        save(new Filter.Condition(Filter.Condition.Type.Sender, "999"), new Filter.Action(Filter.Action.Type.Forward, 0));
        save(new Filter.Condition(Filter.Condition.Type.Text, "CAKE"), new Filter.Action(Filter.Action.Type.Delete, 1));
        RecyclerView chats = list(activity, R.id.list);
        // Runs the chat action on every row from the last to the first, so a row removed by a
        // Delete does not shift the rows still to visit.
        for (int row = chats.getChildCount() - 1; row >= 0; row--) {
            list(activity, R.id.list).getChildAt(row).performLongClick();
            choose(R.id.chatAction);
        }
        try (Cursor c = app().getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "read = 0", null, null)) {
            // "900" was treated as a short number and marked read, but "+7900" was not, so only
            // "code 2" stays unread.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("code 2", c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)));
        }
        // The provider holds 6 rows before the actions (4 seeded plus the two codes) and 3 after.
        assertEquals(3, count());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The Forward action posts a notification whose text is "Call me".
        assertEquals("Call me", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        List<ActionLog.LogItem> items = AppContainer.config.getActionLog().getItems();
        assertEquals(List.of(ActionLog.Operation.MarkRead, ActionLog.Operation.Forward, ActionLog.Operation.Delete),
                List.of(items.get(0).getOperation(), items.get(1).getOperation(), items.get(2).getOperation()));
        // Exactly three log entries, one for each action, in the order MarkRead, Forward, Delete.
        assertEquals(3, items.size());
    }

    private static void save(Filter.Condition condition, Filter.Action action) {
        // Builds a filter with one condition and one action, named after the condition's value, so
        // the ShortNumber filter gets an empty name.
        AppContainer.INSTANCE.getFilterStore().save(new Filter(condition.getValue(),
                new java.util.ArrayList<>(List.of(condition)), new java.util.ArrayList<>(List.of(action))));
    }

    private static int count() {
        // Counts every SMS row, read fresh from the provider for each assertion.
        try (Cursor c = app().getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
