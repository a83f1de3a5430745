/*
 * Drives PrefActivity under Robolectric to check two things: edits made through its switches and
 * list dialogs reach stored settings and survive a new activity, and the system screen reports
 * permission and SMS role status and starts the matching requests. Each test starts through
 * launch(), and the small helpers idle the main looper so dialogs and clicks settle before their
 * results are read. Persistence is checked by building a second activity from scratch in the same
 * test and reading both its views and AppContainer.config, with no saved instance state passed
 * between them.
 */
package ru.ixsarix.wearmsg.ui.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;
import stubs.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /**
     * Registers the SmsProvider stub under the "sms" authority before the activity is built, so a
     * provider is in place before any lifecycle callback runs; setup() takes the activity through
     * create, start and resume.
     */
    private static PrefActivity launch() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        return Robolectric.buildActivity(PrefActivity.class).setup().get();
    }

    /**
     * Idles the main looper first so a dialog posted by the preceding click is actually shown,
     * then casts the latest dialog to the AppCompat AlertDialog; a dialog of another type would
     * fail here with ClassCastException.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button's listener and the dismissal finish before the caller
     * asserts on their effect.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The id must name a TextView or a subclass such as a Button or switch, otherwise the cast
     * fails.
     */
    private static String text(PrefActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void smsSettingsAreEditedAndKept() {
        PrefActivity activity = launch();
        // The activity opens on the SMS settings destination, which the action bar title shows.
        assertEquals("SMS settings", activity.getSupportActionBar().getTitle());
        ((CompoundButton) activity.findViewById(R.id.sms_switch)).setChecked(true);
        // Turning the SMS switch on raises a confirmation dialog, and accepting it leads to a
        // runtime permission request whose first entry is READ_SMS.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.white_list_row).performClick();
        AlertDialog edit = dialog();
        EditText field = edit.findViewById(R.id.editText);
        // Real key events, not setText, so the field's own key handling runs: the six keys 1, A,
        // space, 2, Enter, 3 give "1\n2\n3". The letter is dropped, and both space and Enter
        // become a line break.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_2,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_3}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("1\n2\n3", field.getText().toString());
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // The row summary joins the saved lines with single spaces.
        assertEquals("1 2 3", text(activity, R.id.white_list_text));

        activity.findViewById(R.id.quick_answers_row).performClick();
        edit = dialog();
        field = edit.findViewById(R.id.editText);
        // With nothing saved yet, the quick answers dialog is prefilled with four lines, and the
        // summary joins them with " | ".
        assertEquals("Yes\nNo\nI will call you back\nBusy, write later", field.getText().toString());
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Yes | No | I will call you back | Busy, write later", text(activity, R.id.quick_answers_text));

        activity.findViewById(R.id.quick_phrases_row).performClick();
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("  Hi\nBye \n");
        // Cancelling discards the typed text, so the phrases summary stays empty.
        click(edit, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", text(activity, R.id.quick_phrases_text));
        activity.findViewById(R.id.quick_phrases_row).performClick();
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("  Hi\nBye \n");
        // The same padded input is accepted this time; the checks below show it is stored as
        // "Hi\nBye", with the outer spaces trimmed and the trailing empty line gone.
        click(edit, DialogInterface.BUTTON_POSITIVE);
        ((CompoundButton) activity.findViewById(R.id.disable_notifications_switch)).setChecked(true);

        // A fresh activity must show every edit, which proves they were written to storage and not
        // only to the first activity's views.
        PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.sms_switch)).isChecked());
        assertEquals("1 2 3", text(again, R.id.white_list_text));
        assertEquals("Yes | No | I will call you back | Busy, write later", text(again, R.id.quick_answers_text));
        assertEquals("Hi | Bye", text(again, R.id.quick_phrases_text));
        assertTrue(((CompoundButton) again.findViewById(R.id.disable_notifications_switch)).isChecked());
        // The stored value keeps the newline-separated form, while the summary shows the lines
        // joined by " | ".
        assertEquals("Hi\nBye", AppContainer.config.getSettings().quickPhrases());
    }

    @Test
    public void systemScreenShowsStatusesAndStartsRequests() {
        PrefActivity activity = launch();
        // Navigation goes through the menu item, and the looper idle lets the destination change
        // and its views bind before they are read.
        shadowOf(activity).clickMenuItem(R.id.pref_system_dest);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("System settings", activity.getSupportActionBar().getTitle());
        // With no permission granted and no role held, every status line reads as missing.
        assertEquals("Some permissions are missing", text(activity, R.id.permissions_status));
        assertEquals("The app is not the default SMS app", text(activity, R.id.sms_role_text));
        assertEquals("No SMS access", text(activity, R.id.sms_permission_text));
        assertEquals("No contacts access", text(activity, R.id.contacts_row));

        // Tapping the overall status opens this app's details page in system settings, addressed
        // by a package: URI.
        activity.findViewById(R.id.permissions_status).performClick();
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.ixsarix.wearmsg", settings.getDataString());
        // The role row starts a runtime request that begins with READ_SMS.
        activity.findViewById(R.id.sms_role_row).performClick();
        assertEquals(Manifest.permission.READ_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // ROLE_SMS is registered as available in the shadow RoleManager before the button is
        // clicked, and the button then starts the role request for a result.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        activity.findViewById(R.id.sms_role_button).performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ((CompoundButton) activity.findViewById(R.id.sms_toggle)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.option_toggle)).setChecked(true);

        // Grants all four runtime permissions and marks the role as held, then builds a new
        // activity so every status is computed from this new state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.pref_system_dest);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All permissions granted", text(again, R.id.permissions_status));
        assertEquals("The app is the default SMS app", text(again, R.id.sms_role_text));
        assertEquals("SMS access granted", text(again, R.id.sms_permission_text));
        assertEquals("Contacts access granted", text(again, R.id.contacts_row));
        assertTrue(((CompoundButton) again.findViewById(R.id.sms_toggle)).isChecked());
        // Once the role is held, the SMS toggle keeps its checked value but is no longer shown.
        assertFalse(again.findViewById(R.id.sms_toggle).isShown());
        assertTrue(((CompoundButton) again.findViewById(R.id.option_toggle)).isChecked());
    }
}
