/*
 * Robolectric tests of the filter screens: the list of stored filters, the editor opened by the
 * add item or a row click, the condition, action and note dialogs, saving and deleting with their
 * refusals, and back and up navigation. Each test starts the activity itself, sometimes after
 * putting filters into the AppContainer store. The helpers click views, choose spinner entries and
 * press dialog buttons, and idle the main looper after each step. Tests check the results through
 * toasts, toolbar titles, visible menu items, the modified markers beside section titles, list
 * rows, and the store's contents.
 */
package ru.ixsarix.wearmsg.ui.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import data.Repository;
import model.Filter;
import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class FiltersActivityTest {
    private FiltersActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(FiltersActivity.class).setup().get();
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms and runs all posted and delayed work due by
        // then; every UI helper below ends with this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static AlertDialog dialog() {
        // The dialog shown most recently; each helper that opens a dialog then reads from it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private boolean shown(int id) {
        return toolbar().getMenu().findItem(id).isVisible();
    }

    private int marker(int id) {
        // Returns the resource id of the title's left compound drawable, which the editor switches
        // between the modified and unmodified markers.
        return shadowOf(((TextView) activity.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String inDialog(int id) {
        // Dialog views live in the dialog's own window, not in the activity's.
        return text(dialog().getWindow().getDecorView(), id);
    }

    /**
     * Position 0 is the unchosen entry in both type lists. For conditions, 1 is the sender and 2
     * the short number; for actions, 1 is delete, 2 forward and 3 mark read.
     */
    private static void pick(int position) {
        ((Spinner) dialog().findViewById(R.id.type)).setSelection(position);
        idle();
    }

    /**
     * Opens the condition dialog, picks a type, enters a value and confirms; a refusal shows up as
     * a toast.
     */
    private void condition(int type, String value) {
        click(R.id.add_condition);
        pick(type);
        ((EditText) dialog().findViewById(R.id.value)).setText(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void action(int type, int value) {
        click(R.id.add_action);
        pick(type);
        ((Spinner) dialog().findViewById(R.id.value)).setSelection(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void note(String note) {
        click(R.id.note_edit);
        ((EditText) dialog().findViewById(R.id.text)).setText(note);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private RecyclerView list(int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static Repository store() {
        return AppContainer.INSTANCE.getFilterStore();
    }

    private static Filter filter(String name, Filter.Condition.Type type, String value, Filter.Action.Type action, int option) {
        // Builds a filter with one condition and one action; the option is the action's value, for
        // example 1 for deleting the whole chat.
        return new Filter(List.of(new Filter.Condition(type, value)), List.of(new Filter.Action(action, option)), name);
    }

    private void open(int row) {
        // A row click opens that filter in the editor.
        list(R.id.recycler_view).getChildAt(row).performClick();
        idle();
    }

    @Test
    public void addFilter() {
        start();
        // Adding switches to the editor with its own title; saving returns to the list titled
        // Filters.
        menu(R.id.menu_add);
        assertEquals("New filter", toolbar().getTitle().toString());

        click(R.id.add_condition);
        pick(2);
        // The short-number type takes no value, so its field is hidden; the sender type shows the
        // field again, prefilled with a plus.
        assertEquals(View.GONE, dialog().findViewById(R.id.valueLayout).getVisibility());
        assertEquals("Matches when the sender's number is a short one, as services use", inDialog(R.id.description));
        pick(1);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.valueLayout).getVisibility());
        assertEquals("+", inDialog(R.id.value));
        ((EditText) dialog().findViewById(R.id.value)).setText(" +700 ");
        press(DialogInterface.BUTTON_POSITIVE);

        click(R.id.add_action);
        pick(2);
        assertEquals("How to forward", inDialog(R.id.hint));
        assertEquals("Forwards the message", inDialog(R.id.description));
        // Forward offers one option and delete offers two; position 1 gives the whole-chat delete,
        // stored as option 1.
        assertEquals(1, ((Spinner) dialog().findViewById(R.id.value)).getCount());
        pick(1);
        assertEquals("What to delete", inDialog(R.id.hint));
        assertEquals(2, ((Spinner) dialog().findViewById(R.id.value)).getCount());
        ((Spinner) dialog().findViewById(R.id.value)).setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        note("Bank");

        assertTrue(shown(R.id.menuSave));
        menu(R.id.menuSave);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals("Filters", toolbar().getTitle().toString());
        // The stored list equals a filter built directly, so the store holds exactly what the
        // editor showed.
        assertEquals(List.of(filter("Bank", Filter.Condition.Type.Sender, "+700", Filter.Action.Type.Delete, 1)), store().getFilters());
        View row = list(R.id.recycler_view).getChildAt(0);
        assertEquals("Bank", text(row, R.id.filter_title));
        assertEquals("Delete: The whole chat", text(row, R.id.filter_tags));
        assertEquals("Sender's number contains: +700", text(row, R.id.filter_senders));
    }

    @Test
    public void editFilter() {
        store().save(filter("Bank", Filter.Condition.Type.Sender, "+700", Filter.Action.Type.Delete, 0));
        start();
        open(0);
        assertEquals("Edit the filter", toolbar().getTitle().toString());
        assertTrue(shown(R.id.menuDelete));
        // An opened filter shows delete, but save stays hidden until something differs from the
        // stored filter.
        assertFalse(shown(R.id.menuSave));
        note("Shop");
        assertTrue(shown(R.id.menuSave));
        assertEquals(R.drawable.ic_modified, marker(R.id.note_title));
        // Setting the note back to its stored value hides save again and restores the unmodified
        // marker, so the editor compares with the stored filter rather than counting edits.
        note("Bank");
        assertFalse(shown(R.id.menuSave));
        assertEquals(R.drawable.ic_unmodified, marker(R.id.note_title));

        note("Shop");
        list(R.id.conditions_list).getChildAt(0).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.value)).setText("+800");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_modified, marker(R.id.conditions_title));
        // only the action's value: the action does not clash with itself, and it counts as a change
        list(R.id.actions_list).getChildAt(0).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.value)).setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete: The whole chat", text(list(R.id.actions_list).getChildAt(0), R.id.actionText));
        assertEquals(R.drawable.ic_modified, marker(R.id.actions_title));
        list(R.id.actions_list).getChildAt(0).performClick();
        idle();
        // Switching the action to mark read, with its value left at 0, replaces the delete action.
        pick(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_modified, marker(R.id.actions_title));
        menu(R.id.menuSave);
        // A new Repository reads the saved file, so this checks what was actually written: the new
        // note, the new sender value and the new action.
        assertEquals(List.of(filter("Shop", Filter.Condition.Type.Sender, "+800", Filter.Action.Type.MarkRead, 0)),
                new Repository(RuntimeEnvironment.getApplication()).getFilters());
    }

    @Test
    public void refusals() {
        start();
        menu(R.id.menu_add);
        // A new filter has nothing to delete: the item is hidden, and clicking it anyway only
        // shows the Failed toast.
        assertFalse(shown(R.id.menuDelete));
        menu(R.id.menuDelete);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        note("x");
        // Save checks conditions before actions, so the first refusal is about conditions.
        menu(R.id.menuSave);
        assertEquals("Add at least one condition", ShadowToast.getTextOfLatestToast());
        // Type 0 is the unchosen entry and is refused with a toast.
        condition(0, "a");
        assertEquals("Choose the type of the condition", ShadowToast.getTextOfLatestToast());
        condition(3, "a");
        // The same type with the same value a second time counts as a duplicate.
        condition(3, "a");
        assertEquals("The filter already has this condition", ShadowToast.getTextOfLatestToast());
        menu(R.id.menuSave);
        assertEquals("Add at least one action", ShadowToast.getTextOfLatestToast());
        action(0, 0);
        assertEquals("Choose the type of the action", ShadowToast.getTextOfLatestToast());
        action(1, 0);
        // Two delete actions clash by type even though their values differ.
        action(1, 1);
        assertEquals("The filter already has an action of this type", ShadowToast.getTextOfLatestToast());
        // Each refused dialog left its list unchanged, and nothing reached the store.
        assertEquals(1, list(R.id.conditions_list).getChildCount());
        assertEquals(1, list(R.id.actions_list).getChildCount());
        assertTrue(store().getFilters().isEmpty());
    }

    @Test
    public void editorKeepsOneCopyOnANewViewAndTheStoredFilterOnAFailedSave() {
        Filter bank = filter("Bank", Filter.Condition.Type.Sender, "+700", Filter.Action.Type.Delete, 0);
        store().save(bank);
        start();
        open(0);
        // The editor is the primary navigation fragment of the child manager of the container's
        // fragment.
        FragmentManager fragments = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
        Fragment one = fragments.getPrimaryNavigationFragment();
        // Detaching and attaching rebuilds the fragment's views; the lists must still hold one
        // condition and one action, not a copy added again.
        fragments.beginTransaction().detach(one).commitNow();
        fragments.beginTransaction().attach(one).commitNow();
        assertEquals(1, list(R.id.conditions_list).getChildCount());
        assertEquals(1, list(R.id.actions_list).getChildCount());

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "filters.json");
        // Replacing filters.json with a folder makes the next write fail.
        assertTrue(file.delete() && file.mkdir());
        note("Shop");
        menu(R.id.menuSave);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        // After the failed save the store still returns the filter unchanged, not the edited note.
        assertEquals(List.of(bank), store().getFilters());
    }

    @Test
    public void deleteFromMenuAndPopup() {
        Filter bank = filter("Bank", Filter.Condition.Type.Sender, "+700", Filter.Action.Type.Delete, 0);
        Filter shop = filter("Shop", Filter.Condition.Type.ShortNumber, "", Filter.Action.Type.Forward, 0);
        store().save(bank);
        store().save(shop);
        start();
        open(0);
        // The negative answer keeps both filters; the positive one removes the open filter and
        // returns to a list with one row.
        menu(R.id.menuDelete);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, store().getFilters().size());
        menu(R.id.menuDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(shop), store().getFilters());
        assertEquals(1, list(R.id.recycler_view).getChildCount());

        // A long click opens a popup whose first item deletes the filter after a confirmation
        // dialog.
        list(R.id.recycler_view).getChildAt(0).performLongClick();
        idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 0, 0);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The filter is deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(store().getFilters().isEmpty());
        assertEquals(0, list(R.id.recycler_view).getChildCount());
    }

    @Test
    public void filterSurvivesNewStore() {
        // Two conditions (one with an empty value) and two actions with options all survive the
        // round trip through the file, and so does the empty name.
        Filter filter = new Filter(List.of(new Filter.Condition(Filter.Condition.Type.ShortNumber, ""),
                new Filter.Condition(Filter.Condition.Type.Text, "code")),
                List.of(new Filter.Action(Filter.Action.Type.Delete, 1), new Filter.Action(Filter.Action.Type.MarkRead, 0)), "");
        store().save(filter);
        assertEquals(List.of(filter), new Repository(RuntimeEnvironment.getApplication()).getFilters());
    }

    @Test
    public void backAndUpPopThenFinish() {
        start();
        menu(R.id.menu_add);
        // Back in the editor returns to the list and back in the list finishes the activity; Up in
        // the toolbar behaves the same way.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Filters", toolbar().getTitle().toString());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        start();
        menu(R.id.menu_add);
        menu(android.R.id.home);
        assertEquals("Filters", toolbar().getTitle().toString());
        assertFalse(activity.isFinishing());
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
