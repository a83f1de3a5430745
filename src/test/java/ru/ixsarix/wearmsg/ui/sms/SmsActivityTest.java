/*
 * Exercises SmsActivity end to end under Robolectric. It covers the first-launch role and
 * permission prompts, the message panel shown while access is missing, the all-chats list built
 * from the SMS provider, a single chat and its delayed read-marking, sending, quick answers,
 * message and chat popups, and menu navigation. Tests either call launchReady or set up providers,
 * permissions and role state by hand before building the activity, and they use the statically
 * imported SmsScreens helpers for lookups, dialogs and looper time. The local count helper queries
 * the provider directly, so each test checks the stored effect of a UI action and not only what
 * the views show.
 */
package ru.ixsarix.wearmsg.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixsarix.wearmsg.ui.sms.SmsScreens.*;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.ui.actionlog.ActionLogActivity;
import ru.ixsarix.wearmsg.ui.filters.FiltersActivity;
import ru.ixsarix.wearmsg.ui.pref.PrefActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest {

    /**
     * Counts SMS rows that match a raw selection, where null matches every row; try-with-resources
     * closes the cursor even when an assertion fails. For example, count("read = 0") is 1 in the
     * chat test before the five-second wait and 0 after it.
     */
    private static int count(String where) {
        try (Cursor c = app().getContentResolver().query(Telephony.Sms.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * The row is a child index among the laid-out views, so it depends on the list's order. Idling
     * lets navigation to the chat destination complete, and the same activity is returned so calls
     * can be chained.
     */
    private static SmsActivity openChat(SmsActivity activity, int row) {
        list(activity, R.id.list).getChildAt(row).performClick();
        idle();
        return activity;
    }


    @Test
    public void firstLaunchAsksForTheRoleThenForPermissions() throws InterruptedException {
        providers();
        // Without the role, the role dialog comes first; declining it turns the role check off in
        // settings and moves on to the permission request.
        role(false);
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        assertEquals("Default SMS app", text(dialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppContainer.config.getSettings().isCheckSmsRoleDisabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.READ_SMS", request.requestedPermissions[0]);

        // Answers the request with three results, all denied, one for each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Drops the activity starts recorded so far, before the panel's button is clicked.
        shadowOf(activity).clearNextStartedActivities();
        // A pause and resume cycle makes the activity check its access again and redraw the panel.
        activity.onPause();
        activity.onResume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_panel).getVisibility());
        assertEquals("No access to SMS", text(activity.findViewById(R.id.message_panel), R.id.message_text));
        assertEquals("Settings", text(activity.findViewById(R.id.message_panel), R.id.first_action_button));
        activity.findViewById(R.id.first_action_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // The panel hides itself once its action has been taken.
        assertEquals(View.GONE, activity.findViewById(R.id.message_panel).getVisibility());

        // the denial came faster than a person answers: no new prompt, even once the wait is over
        Thread.sleep(2100);
        activity.onPause();
        activity.onResume();
        // Reference equality: the last request is still the same object, so no new permission
        // prompt was made.
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());

        // the contacts message's two buttons give way to the SMS message's one
        AppContainer.config.getSettings().setFirstLaunch(false);
        // With the three SMS permissions granted but not READ_CONTACTS, contacts is the missing
        // access, and its message shows a second button.
        shadowOf(app()).grantPermissions("android.permission.READ_SMS", "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS");
        activity.onPause();
        activity.onResume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.second_action_button).getVisibility());
        // Revoking READ_SMS makes SMS the reported gap again, and its message has a single button,
        // so the second one turns GONE.
        shadowOf(app()).denyPermissions("android.permission.READ_SMS");
        activity.onPause();
        activity.onResume();
        assertEquals("No access to SMS", text(activity.findViewById(R.id.message_panel), R.id.message_text));
        assertEquals(View.GONE, activity.findViewById(R.id.second_action_button).getVisibility());
    }

    @Test
    public void readyPhoneIsQuietAndNotificationsGoAfterASecondInFront() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Posts an unrelated notification on channel "t" first, so the test can see whether the
        // activity clears it.
        notifications.createNotificationChannel(new NotificationChannel("t", "t", NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(app(), "t").setSmallIcon(R.drawable.ic_send).build();
        notifications.notify(1, n);
        ActivityController<SmsActivity> paused = Robolectric.buildActivity(SmsActivity.class);
        providers();
        grantPermissions();
        role(true);
        // A paused activity must leave notifications alone: 1.5 s of looper time after the pause,
        // the posted one is still there.
        paused.setup().pause();
        idleFor(1500);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // A resumed activity with access and role in place shows no dialog and no panel, and
        // another 1.1 s of looper time later the notification is gone.
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.message_panel).getVisibility());
        idleFor(1100);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals("All chats", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void allChatsShowOneRowPerThreadAndFollowTheProvider() {
        SmsActivity activity = launchReady();
        RecyclerView list = list(activity, R.id.list);
        // The seeded provider gives two threads, so the list has two rows.
        assertEquals(2, list.getChildCount());
        View anna = list.getChildAt(0);
        assertEquals("Anna", text(anna, R.id.title));
        // The last-message preview is cut short with an ellipsis, and the time is shown relative
        // to now.
        assertEquals("Bring the cake, please, and the candles…", text(anna, R.id.subtitle));
        assertEquals("5 min", text(anna, R.id.time));
        assertEquals("1", text(anna, R.id.badge));
        // Anna's unread badge uses the badgeText color, while the other thread's badge has no
        // background tint.
        assertEquals(app().getColor(R.color.badgeText), ((android.widget.TextView) anna.findViewById(R.id.badge)).getCurrentTextColor());
        View other = list.getChildAt(1);
        assertEquals("+7 999 123-45-67", text(other, R.id.title));
        assertEquals("3 h", text(other, R.id.time));
        assertEquals("1", text(other, R.id.badge));
        assertNull(other.findViewById(R.id.badge).getBackgroundTintList());

        // A new message inserted straight into the provider shows up in the open list as a third
        // row, timed "now", without reopening the screen.
        sms("900", Telephony.Sms.MESSAGE_TYPE_INBOX, false, System.currentTimeMillis(), "code 1234");
        list = list(activity, R.id.list);
        assertEquals(3, list.getChildCount());
        assertEquals("now", text(list.getChildAt(2), R.id.time));
    }

    @Test
    public void chatShowsItsMessagesAndMarksThemReadAfterFiveSeconds() {
        SmsActivity activity = openChat(launchReady(), 0);
        assertEquals(R.id.sms_chat, activity.getNavController().getCurrentDestination().getId());
        assertEquals("Anna", activity.getSupportActionBar().getSubtitle());
        RecyclerView messages = list(activity, R.id.message_list);
        assertEquals(3, messages.getChildCount());
        // The first message is two days old, so its date header is formatted dd.MM.yyyy in the
        // default locale; the next message gets no header, so its date text is null.
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 2 * 86_400_000L));
        assertEquals(day, text(messages.getChildAt(0), R.id.date));
        assertEquals("Hi! Are you coming?", text(messages.getChildAt(0), R.id.body));
        assertNull(text(messages.getChildAt(1), R.id.date));
        // The first bubble is aligned to the start and the second to the end.
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) messages.getChildAt(0).findViewById(R.id.bubble).getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) messages.getChildAt(1).findViewById(R.id.bubble).getLayoutParams()).gravity);
        // bound upwards, as when scrolling up: the header follows the row above, the time style the message
        RecyclerView.Adapter adapter = messages.getAdapter();
        // A detached holder is bound to position 2 and then to position 1, which mimics scrolling
        // up. The time on position 2 uses unreadTime; rebinding the same holder to 1 must clear
        // both the date and that color, so a reused view carries nothing over from its previous
        // binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(messages, 0);
        adapter.bindViewHolder(holder, 2);
        TextView time = holder.itemView.findViewById(R.id.time);
        assertEquals(app().getColor(R.color.unreadTime), time.getCurrentTextColor());
        adapter.bindViewHolder(holder, 1);
        assertNull(text(holder.itemView, R.id.date));
        assertNotEquals(app().getColor(R.color.unreadTime), time.getCurrentTextColor());
        // One unread message before the wait; after 5.1 s of looper time it has been marked read.
        assertEquals(1, count("read = 0"));
        idleFor(5100);
        assertEquals(0, count("read = 0"));
    }

    @Test
    public void sendGoesOutAndIntoTheProvider() {
        // a reply to a number that wrote in its local form stays in its thread and chat
        SmsActivity activity = launchReady();
        // An incoming message from a local-form number becomes the third chat, and the reply
        // "Soon" must land in thread 3 of the same chat, which then shows two messages.
        sms("89267770011", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis(), "Home?");
        openChat(activity, 2);
        ((EditText) activity.findViewById(R.id.message_edit)).setText("Soon");
        activity.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(1, count("body = 'Soon' AND thread_id = 3"));
        assertEquals(2, list(activity, R.id.message_list).getChildCount());
        activity.getOnBackPressedDispatcher().onBackPressed();

        openChat(activity, 0);
        EditText edit = activity.findViewById(R.id.message_edit);
        View send = activity.findViewById(com.google.android.material.R.id.text_input_end_icon);
        // Sending with an empty field stores nothing: the total stays 6, which is the 4 seeded
        // rows plus "Home?" and "Soon".
        send.performClick();
        assertEquals(6, count(null));
        edit.setText("On my way");
        send.performClick();
        // A real send goes out through SmsManager.getDefault() and is also stored as type 2, a
        // sent message, in thread 1; the field is cleared afterwards.
        assertEquals("On my way", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(1, count("type = 2 AND body = 'On my way' AND thread_id = 1"));
        assertEquals("", edit.getText().toString());

        // Without SEND_SMS, a toast is shown and nothing is stored.
        shadowOf(app()).denyPermissions("android.permission.SEND_SMS");
        edit.setText("Again");
        send.performClick();
        assertEquals("No permission to send SMS", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("body = 'Again'"));
    }

    @Test
    public void quickAnswersAndPhrasesFillTheField() {
        // Stored as "Later\nYes", yet the popup lists "Yes" at index 0 and "Later" at index 4, so
        // the menu order is not the stored order; choosing an item puts its text in the field.
        AppContainer.config.getSettings().setQuickAnswers("Later\nYes");
        SmsActivity activity = openChat(launchReady(), 0);
        list(activity, R.id.message_list).getChildAt(0).performClick();
        assertEquals("Yes", popupItem(0).getTitle().toString());
        assertEquals("Later", popupItem(4).getTitle().toString());
        choose(4);
        EditText edit = activity.findViewById(R.id.message_edit);
        assertEquals("Later", edit.getText().toString());

        // The start icon opens a second popup, and choosing its first item, "On my way", fills the
        // field.
        activity.findViewById(com.google.android.material.R.id.text_input_start_icon).performClick();
        assertEquals("On my way", popupItem(0).getTitle().toString());
        choose(0);
        assertEquals("On my way", edit.getText().toString());
    }

    @Test
    public void messagePopupCopiesAndDeletes() {
        SmsActivity activity = openChat(launchReady(), 0);
        // A long click opens the message popup: copy puts the body on the clipboard, and delete
        // shows a toast and removes the row from the provider.
        list(activity, R.id.message_list).getChildAt(0).performLongClick();
        choose(R.id.action_copy_message);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals("Hi! Are you coming?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list(activity, R.id.message_list).getChildAt(0).performLongClick();
        choose(R.id.action_delete_message);
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("body = 'Hi! Are you coming?'"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        openChat(activity, 1);
        // Deleting a message in the second chat returns the activity to the all-chats destination.
        list(activity, R.id.message_list).getChildAt(0).performLongClick();
        choose(R.id.action_delete_message);
        assertEquals(R.id.all_chats_dest, activity.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void chatsAreDeletedAndMarkedRead() {
        providers();
        grantPermissions();
        role(false);
        // The role check is turned off so no role dialog appears while the role is absent.
        AppContainer.config.getSettings().setCheckSmsRoleDisabled(true);
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        list(activity, R.id.list).getChildAt(1).performLongClick();
        choose(R.id.deleteChat);
        // Without the role, deleting a chat only shows a toast, and all 4 rows stay.
        assertEquals("Only the default SMS app can delete messages", ShadowToast.getTextOfLatestToast());
        assertEquals(4, count(null));

        role(true);
        list(activity, R.id.list).getChildAt(1).performLongClick();
        choose(R.id.deleteChat);
        // With the role held, deleting asks for confirmation, and accepting removes every row from
        // OTHER's address.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("address = '" + OTHER + "'"));

        openChat(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.action_mark_read);
        // Mark read clears every unread row; deleting this last chat then empties the provider and
        // returns to the list, where back finishes the activity.
        assertEquals(0, count("read = 0"));
        shadowOf(activity).clickMenuItem(R.id.action_delete_chat);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(null));
        assertEquals(R.id.all_chats_dest, activity.getNavController().getCurrentDestination().getId());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menusAndBackNavigate() {
        SmsActivity activity = launchReady();
        // The two arrays are parallel: each menu item must start the activity class at the same
        // index. Only Filters is actually built, to check its toolbar title.
        int[] items = {R.id.filters, R.id.actions_log, R.id.prefs, R.id.about};
        Class<?>[] screens = {FiltersActivity.class, ActionLogActivity.class, PrefActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 0) {
                FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, started).setup().get();
                assertEquals("Filters", ((androidx.appcompat.widget.Toolbar) filters.findViewById(R.id.toolbar)).getTitle().toString());
            }
        }
        // Requesting the role shows a dialog first, and accepting it starts REQUEST_ROLE for a
        // result.
        shadowOf(activity).clickMenuItem(R.id.request_role);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The home button opens AboutActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        openChat(activity, 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(R.id.all_chats_dest, activity.getNavController().getCurrentDestination().getId());
        idleFor(6000); // the chat left within 5 s still marks its messages read
        assertEquals(0, count("read = 0"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
