/*
 * Robolectric tests of the action-log screen: the list of entries, clearing behind a confirmation
 * dialog, CSV and zip export shared through a chooser, and back and up handling. The log comes
 * from AppContainer, and the activity is fully set up before each test. Entries added later still
 * reach the list, because the screen follows the log, including entries added while it is paused.
 * The helpers lay the RecyclerView out at a fixed size so its rows exist as children, read a field
 * only when it is visible, and idle the main looper around dialog clicks.
 */
package ru.ixsarix.wearmsg.ui.actionlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.ixsarix.wearmsg.FileProviders;
import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.ActionLog;
import ru.ixsarix.wearmsg.common.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class ActionLogActivityTest {
    private ActionLog log;
    private ActivityController<ActionLogActivity> controller;
    private ActionLogActivity activity;

    @Before
    public void setUp() {
        log = AppContainer.config.getActionLog();
        // setup() runs create, start and resume, so the screen already follows the log before any
        // test adds to it.
        controller = Robolectric.buildActivity(ActionLogActivity.class).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Under Robolectric a RecyclerView has no child rows until it is measured and laid out;
        // the fixed 1000 by 2000 box holds every row these tests add.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String text(int row, int id) {
        View view = list().getChildAt(row).findViewById(id);
        // A field that is not visible reads as null, so a test can tell a hidden field from one
        // that shows text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void answer(int button) {
        // Idling first lets the posted dialog appear; idling afterwards lets the click handler and
        // the list update run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dates are set relative to the current time so that the age labels are predictable.
     */
    private static Date ago(long millis) {
        return new Date(System.currentTimeMillis() - millis);
    }

    @Test
    public void listShowsItemsAndFollowsTheLog() {
        // Row i shows the i-th entry added. Ages of 0, 5 minutes, 3 hours and 2 days select the
        // just-now, minutes, hours and days forms of the age label.
        log.add(new ActionLog.LogItem(ago(0), ActionLog.Operation.Delete, "+700", ""));
        log.add(new ActionLog.LogItem(ago(5 * 60_000L), ActionLog.Operation.Forward, "", "note"));
        log.add(new ActionLog.LogItem(ago(3 * 3_600_000L), ActionLog.Operation.Delete, "a", "b"));
        log.add(new ActionLog.LogItem(ago(2 * 86_400_000L), ActionLog.Operation.Delete, "a", "b"));
        assertEquals(4, list().getChildCount());
        assertEquals("just now", text(0, R.id.tv_age));
        assertEquals("Delete", text(0, R.id.tv_action));
        assertEquals("+700", text(0, R.id.tv_subject));
        // An empty note is hidden rather than shown blank, and so is the empty subject in the next
        // row.
        assertEquals(null, text(0, R.id.tv_note));
        // The date column uses the dd.MM.yyyy HH:mm pattern in the default locale.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(log.getItems().get(0).getDate()),
                text(0, R.id.tv_date));
        assertEquals("5 min ago", text(1, R.id.tv_age));
        assertEquals(null, text(1, R.id.tv_subject));
        assertEquals("note", text(1, R.id.tv_note));
        assertEquals("3 h ago", text(2, R.id.tv_age));
        assertEquals("2 d ago", text(3, R.id.tv_age));

        // One entry is added while the screen is paused and one after it resumes; both appear,
        // making six rows.
        controller.pause();
        log.add(ActionLog.Operation.Delete, "x", "");
        controller.resume();
        log.add(ActionLog.Operation.Delete, "y", "");
        assertEquals(6, list().getChildCount());
    }

    @Test
    public void clearAsksFirst() {
        log.add(ActionLog.Operation.Delete, "+700", "");
        // The negative answer leaves the log and the list intact; only the positive answer empties
        // both.
        shadowOf(activity).clickMenuItem(R.id.action_clear_log);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, log.getItems().size());
        assertEquals(1, list().getChildCount());

        shadowOf(activity).clickMenuItem(R.id.action_clear_log);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(log.getItems().isEmpty());
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void exportWritesCsvAndZipAndShares() throws Exception {
        // Export shares a file through FileProvider, whose cached roots would otherwise point at
        // an earlier test's files folder.
        FileProviders.forgetRoots();
        // With an empty log, export only shows a toast and starts no activity.
        shadowOf(activity).clickMenuItem(R.id.action_export_log);
        assertEquals("The action log is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        log.add(ActionLog.Operation.Forward, "+700", "two\nlines");
        shadowOf(activity).clickMenuItem(R.id.action_export_log);
        // File names carry today's date as yyyy_MM_dd, so the test rebuilds the same name to find
        // the CSV and the zip in the log folder.
        String name = "action_log_" + new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
        File csv = new File(log.getLogDir(), name + ".csv");
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        String[] lines = text.split("\n");
        // The header begins with a byte order mark and separates columns with semicolons, and
        // every line ends with a semicolon.
        assertEquals("\uFEFFtime;date;a_code;action;subject;note;", lines[0]);
        assertEquals(2, lines.length);
        // The note's newline becomes a space so the entry stays on one CSV line, and the a_code
        // column holds 2 for Forward.
        assertTrue(lines[1].endsWith(";2;Forward;+700;two lines;"));
        assertTrue(new File(log.getLogDir(), name + ".zip").isFile());

        // The share intent is wrapped in a chooser, and its stream is a content URI for the zip,
        // not a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        assertTrue(zip.getPath().endsWith(name + ".zip"));
    }

    @Test
    public void backAndUpFinish() {
        // Back finishes the log screen directly.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        ActionLogActivity other = Robolectric.buildActivity(ActionLogActivity.class).setup().get();
        assertFalse(other.isFinishing());
        // the log's own menu passes on the items it does not know
        List<Integer> passedOn = new ArrayList<>();
        // This extra provider records every item id it receives. After Up, the activity finishes
        // and the home item still reaches this provider.
        other.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // List.add returns true, so this provider reports every item as handled.
                return passedOn.add(menuItem.getItemId());
            }
        });
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
        assertEquals(List.of(android.R.id.home), passedOn);
    }
}
