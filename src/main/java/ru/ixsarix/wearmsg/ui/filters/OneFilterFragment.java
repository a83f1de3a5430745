/*
 * Shows one message filter for editing (its note, its conditions and its actions) and saves or
 * deletes it through the repository taken from AppContainer. onCreateView loads the filter named
 * by the "filter_index" or "filter_hash" argument, or starts from an empty one. It copies that
 * filter's conditions and actions into working lists, which the two RecyclerView adapters share by
 * reference. Each editor dialog changes only those lists or the note view, then calls
 * refreshModified. That method compares them with the loaded filter, marks each section's title,
 * and shows the save menu item while any section differs. Only saveFilter and the delete dialog
 * write to the repository.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.Lazy;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Ref;

import kotlin.text.StringsKt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.PhoneFormatter;

import base.BaseFragment;
import ru.ixsarix.wearmsg.R;

import model.Filter;
import data.Repository;

import databinding.FragmentOneFilterBinding;

import viewmodel.FiltersViewModel;

import ru.ixsarix.wearmsg.common.AppContainer;

public final class OneFilterFragment extends BaseFragment {

    /**
     * Set in onCreateView. The note editor, refreshModified and saveFilter all read the note text
     * through it, so they need the view to exist first.
     */
    private FragmentOneFilterBinding binding;
    private final Repository repository = AppContainer.INSTANCE.getFilterStore();
    /**
     * True when no stored filter was found. It hides the delete item, makes confirmDelete refuse,
     * and stops saveFilter from putting a source back after a failed save.
     */
    private boolean newFilter;
    /**
     * Baseline for every change check in refreshModified, and the filter that saveFilter removes
     * before saving the edited one.
     */
    private Filter sourceFilter;
    /**
     * Created on first getValue through getViewModel. The three providers supply the view model
     * store, the creation extras and the factory; only the title is used here.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
            this,
            Reflection.getOrCreateKotlinClass(FiltersViewModel.class),
            new FragmentViewModelStoreProvider(this),
            new FragmentCreationExtrasProvider(null, this),
            new FragmentViewModelFactoryProvider(this));
    /**
     * The save item captured in onCreateMenu. It stays null until the menu is built, which is why
     * refreshModified checks it.
     */
    private MenuItem menuItem;
    /**
     * Working copy of the conditions. ConditionAdapter holds this same list object, so edits
     * appear once notifyDataSetChanged is called.
     */
    private final List conditions = new ArrayList<>();
    /**
     * Working copy of the actions, shared the same way with ActionAdapter.
     */
    private final List actions = new ArrayList<>();
    /**
     * Every section starts unmodified. refreshModified overwrites one entry per call, and the save
     * item is visible while any entry is true.
     */
    private final Map modifiedSections = MapsKt.mutableMapOf(TuplesKt.to(FilterSection.Note, false), TuplesKt.to(FilterSection.Conditions, false), TuplesKt.to(FilterSection.Actions, false));

    public OneFilterFragment() {
        super("Filters.One");
    }

    /**
     * The return value tells the menu whether the click was handled. It is false for a new filter,
     * since nothing is stored to delete. It is true as soon as the dialog is shown, whatever the
     * user later picks.
     */
    private final boolean confirmDelete() {
        log().debug("delete filter");

        if (newFilter) {
            log().warn("  x: new filter");
            showMessage(R.string.failed);
            return false;
        }

        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_delete)
                .setTitle(R.string.deleteFilter)
                .setMessage(R.string.deleteFilterConfirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Removal happens only on "yes". The screen closes only if the repository
                    // reports success; otherwise the user stays here with a failure message.
                    boolean deleted = repository.delete(sourceFilter);
                    log().debug("  [delete filter] -> " + deleted);

                    showMessage(deleted ? R.string.done : R.string.failed);
                    if (deleted) navigator().back();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show();
        return true;
    }

    /**
     * Opens the dialog for one action. For a new action the fragment passes (Unknown, 0), which is
     * not in the list. Save replaces the edited action with the one built from the two spinners;
     * delete removes it; both refresh the Actions section.
     */
    private final void showActionEditor(Filter.Action action) {
        log().debug("edit: " + action);
        final View view = getLayoutInflater().inflate(R.layout.dialog_action, null);
        final AppCompatSpinner actionType = view.findViewById(R.id.type);
        final TextView hintView = view.findViewById(R.id.hint);
        final AppCompatSpinner valueSpinner = view.findViewById(R.id.value);
        final TextView descView = view.findViewById(R.id.description);

        final String[] hints = requireContext().getResources().getStringArray(R.array.actionHints);
        final String[] descriptions = requireContext().getResources().getStringArray(R.array.actionDescriptions);

        final ArrayAdapter adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.actionTypes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionType.setAdapter(adapter);

        // One flag shared by the delayed reset, the spinner listener and bindActionFields. While
        // it is true, field refills are skipped.
        final Ref.BooleanRef guard = new Ref.BooleanRef();
        actionType.setSelection(action.getType().getCode());
        // The guard is still false here, so the fields are filled for the current type. This call
        // swaps in a new value adapter, so the stored value can only be selected afterwards:
        // selecting first would apply to the adapter about to be replaced.
        bindActionFields(guard, this, hintView, hints, descView, descriptions, valueSpinner, action.getType().getCode());
        valueSpinner.setSelection(action.getValue());
        // Skip the spinner's initial selection callback while the dialog is being set up.
        guard.element = true;
        // After 500 ms on the fragment view's message queue, the guard drops, so later type
        // changes refill the hint, description and value list.
        requireView().postDelayed(() -> {
            guard.element = false;
        }, 500);
        actionType.setOnItemSelectedListener(new ActionSpinnerListener(guard, this, hintView, hints, descView, descriptions, valueSpinner));

        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_edit)
                .setTitle(R.string.editAction)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    log().debug("click: save");
                    // Spinner positions serve as type codes, matching setSelection(getCode())
                    // above. The value is likewise the selected position in the value spinner.
                    final Filter.Action.Type type = Filter.Action.Type.Companion.fromCode(actionType.getSelectedItemPosition());
                    final Filter.Action newAction = new Filter.Action(type, valueSpinner.getSelectedItemPosition());

                    log().debug("  -> " + newAction);
                    if (newAction.getType() == Filter.Action.Type.Unknown) {
                        log().debug("  x: bad type");
                        showMessage(R.string.badActionType);
                        return;
                    }

                    // Keys stay unique in the list. A new action whose key matches any other
                    // action already present is refused; the action being edited is passed over.
                    Object found = null;
                    final Iterator iterator = actions.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        final Object item = iterator.next();
                        final Filter.Action other = (Filter.Action) item;
                        if (item != action && Intrinsics.areEqual(other.getKey(), newAction.getKey())) {
                            found = item;
                            break;
                        }
                    }
                    if (found != null) {
                        log().warn("  x: already exists");
                        showMessage(R.string.actionExists);
                        return;
                    }

                    // Remove-then-append moves an edited action to the end of the list.
                    // hasActionChanges ignores order, so the move alone is not reported as a
                    // change. For a new action, nothing equal is found to remove.
                    final boolean removed = actions.remove(action);
                    log().debug("  remove old: " + removed);

                    final boolean added = actions.add(newAction);
                    log().debug("  append: " + added);
                    if (added) refreshModified(FilterSection.Actions);
                })
                .setNeutralButton(R.string.delete, (dialog, which) -> {
                    log().debug("click: delete");
                    // Removal goes by list equality. Deleting from the dialog of a new, unsaved
                    // action finds nothing and only logs.
                    if (actions.remove(action)) {
                        log().debug("  - removed");
                        refreshModified(FilterSection.Actions);
                    } else {
                        log().warn("  x: remove failed");
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    log().debug("click: cancel");
                })
                .show();
    }

    /**
     * Same flow as the action editor, with a type spinner and a free-text value. The type choice
     * also sets the default text and decides whether the value row is visible.
     */
    private final void showConditionEditor(Filter.Condition condition) {
        log().debug("edit: " + condition);
        final View view = getLayoutInflater().inflate(R.layout.dialog_condition, null);
        final AppCompatSpinner conditionType = view.findViewById(R.id.type);
        final LinearLayout layout = view.findViewById(R.id.valueLayout);
        final EditText text = view.findViewById(R.id.value);

        final ArrayAdapter adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.conditionTypes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionType.setAdapter(adapter);

        final String[] descriptions = requireContext().getResources().getStringArray(R.array.conditionDescriptions);
        final TextView descView = view.findViewById(R.id.description);
        // Set directly so the description matches the stored type. bindConditionFields sets it
        // again only while the guard is down.
        descView.setText((String) ArraysKt.getOrNull(descriptions, condition.getType().getCode()));

        final String[] values = requireContext().getResources().getStringArray(R.array.conditionValues);

        final Ref.BooleanRef guard = new Ref.BooleanRef();
        conditionType.setSelection(condition.getType().getCode());
        // The order matters. bindConditionFields first fills the text with the per-type default
        // from conditionValues, then the stored value overwrites it. A new (Unknown, "") condition
        // therefore opens with empty text.
        bindConditionFields(guard, this, layout, text, descView, values, descriptions, condition.getType().getCode());
        text.setText(condition.getValue());
        // Skip the spinner's initial selection callback while the dialog is being set up.
        guard.element = true;
        requireView().postDelayed(() -> {
            guard.element = false;
        }, 500);
        conditionType.setOnItemSelectedListener(new ConditionSpinnerListener(guard, this, layout, text, descView, values, descriptions));

        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_edit)
                .setTitle(R.string.editCondition)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    log().debug("click: save");

                    final Filter.Condition.Type type = Filter.Condition.Type.Companion.fromCode(conditionType.getSelectedItemPosition());
                    // Surrounding whitespace is dropped before saving, so "  555 " is stored as
                    // "555".
                    final String value = StringsKt.trim(text.getText().toString()).toString();
                    final Filter.Condition newCondition = new Filter.Condition(type, value);

                    log().debug("  -> " + newCondition);
                    if (newCondition.getType() == Filter.Condition.Type.Unknown) {
                        log().warn("  x: unknown condition type");
                        showMessage(R.string.badConditionType);
                        return;
                    }

                    // No item is passed over here, unlike in the action editor. Any listed
                    // condition with the same key refuses the save, including the condition opened
                    // for editing.
                    Object found = null;
                    final Iterator iterator = conditions.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        final Object item = iterator.next();
                        final Filter.Condition other = (Filter.Condition) item;
                        if (Intrinsics.areEqual(other.getKey(), newCondition.getKey())) {
                            found = item;
                            break;
                        }
                    }
                    if (found != null) {
                        log().warn("  x: condition exists");
                        showMessage(R.string.conditionExists);
                        return;
                    }

                    // Same remove-then-append as for actions, so the saved condition ends up last
                    // in the list.
                    final boolean removed = conditions.remove(condition);
                    log().debug("  remove old: " + removed);

                    final boolean added = conditions.add(newCondition);
                    log().debug("  append: " + added);
                    if (added) refreshModified(FilterSection.Conditions);
                })
                .setNeutralButton(R.string.delete, (dialog, which) -> {
                    log().debug("click: delete");
                    if (conditions.remove(condition)) {
                        log().debug("  - removed");
                        refreshModified(FilterSection.Conditions);
                    } else {
                        log().warn("  x: remove failed");
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    log().debug("click: cancel");
                })
                .show();
    }

    /**
     * The note lives only in binding.noteText until saveFilter reads it. This dialog starts from
     * that text and writes its trimmed result back there.
     */
    private final void showNoteEditor(String note) {
        log().debug("edit text");
        final View view = getLayoutInflater().inflate(R.layout.dialog_text, null);
        final EditText text = view.findViewById(R.id.text);
        text.setMinLines(3);
        text.setHint(getString(R.string.noteHint));
        text.setText((CharSequence) note);

        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_edit)
                .setTitle(R.string.editNote)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    log().debug("click: save");
                    binding.noteText.setText(StringsKt.trim(text.getText()));
                    // The Note section counts as modified when the trimmed text differs from the
                    // loaded filter's name.
                    refreshModified(FilterSection.Note);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    log().debug("click: cancel");
                })
                .show();
    }

    /**
     * The first call creates the view model through the lazy holder.
     */
    private final FiltersViewModel getViewModel() {
        return (FiltersViewModel) viewModel.getValue();
    }

    // The lists differ when their sizes or their sets of actions differ.
    private final boolean hasActionChanges() {
        if (sourceFilter.getActions().size() != actions.size()) return true;

        // Both directions are checked because actions may repeat. Source [a, a] against [a, b]
        // passes this loop and fails the next one, and [a, b] against [a, a] fails here. Order is
        // ignored, so [a, b] equals [b, a]. Whole actions are compared, since an action's key is
        // its type alone, so a changed value counts as a change.
        for (Filter.Action action : sourceFilter.getActions()) {
            Object found = null;
            for (Object action2 : actions) {
                Filter.Action other = (Filter.Action) action2;
                if (Intrinsics.areEqual(other, action)) {
                    found = action2;
                    break;
                }
            }
            if (found == null) return true;
        }

        for (Filter.Action action : (List<Filter.Action>) actions) {
            Object found = null;
            for (Object action2 : sourceFilter.getActions()) {
                Filter.Action other = (Filter.Action) action2;
                if (Intrinsics.areEqual(other, action)) {
                    found = action2;
                    break;
                }
            }
            if (found == null) return true;
        }

        return false;
    }

    // The lists differ when their sizes or their sets of keys differ.
    private final boolean hasConditionChanges() {
        // Equal sizes alone prove nothing, so a lookup in both directions follows. Only keys are
        // compared, so two conditions sharing a key count as equal whatever else they hold.
        if (sourceFilter.getConditions().size() != conditions.size()) return true;

        for (Filter.Condition condition : sourceFilter.getConditions()) {
            Object found = null;
            for (Object condition2 : conditions) {
                Filter.Condition other = (Filter.Condition) condition2;
                if (Intrinsics.areEqual(other.getKey(), condition.getKey())) {
                    found = condition2;
                    break;
                }
            }
            if (found == null) return true;
        }

        // Second direction: source keys [k1, k1] against working keys [k1, k2] pass the loop above
        // but fail here on k2.
        for (Filter.Condition condition : (List<Filter.Condition>) conditions) {
            Object found = null;
            for (Object condition2 : sourceFilter.getConditions()) {
                Filter.Condition other = (Filter.Condition) condition2;
                if (Intrinsics.areEqual(other.getKey(), condition.getKey())) {
                    found = condition2;
                    break;
                }
            }
            if (found == null) return true;
        }

        return false;
    }

    /**
     * Returns true only after a successful save. The value goes straight back from
     * onMenuItemSelected, so a refused or failed save reports the click as unhandled.
     */
    private final boolean saveFilter() {
        log().debug("save filter");

        // Both lists must be non-empty. These checks run before the repository is touched, so a
        // refused save leaves the stored filter as it was.
        if (conditions.isEmpty()) {
            log().warn("  x: no conditions");
            showMessage(R.string.noConditions);
            return false;
        }
        if (actions.isEmpty()) {
            log().warn("  x: no actions");
            showMessage(R.string.noActions);
            return false;
        }

        // The source filter is deleted first, then a new filter is saved from the working lists
        // and the note text. For a new filter the source is the empty one made in onCreateView.
        // A failed save takes the new filter out and puts a stored source back.
        repository.delete(sourceFilter);
        final Filter filter = new Filter(
                conditions,
                actions,
                StringsKt.trim(binding.noteText.getText().toString()).toString()
        );
        final boolean success = repository.save(filter);
        log().debug("  [save filter] -> " + success);
        if (!success) {
            repository.delete(filter);
            if (!newFilter) repository.save(sourceFilter);
        }
        showMessage(success ? R.string.done : R.string.failed);
        // On failure the screen stays open with the working lists and note unchanged, so the user
        // can try again.
        if (success) navigator().back();
        return success;
    }

    /**
     * Recomputes one section's modified flag against sourceFilter, redraws that section, then sets
     * the save item's visibility from all three flags.
     */
    private final void refreshModified(FilterSection section) {
        final boolean modified = switch (section) {
            case Note -> {
                String name = StringsKt.trim(binding.noteText.getText().toString()).toString();
                // For a new filter the source name is "", so any non-blank note marks the section
                // modified.
                yield !Intrinsics.areEqual(name, sourceFilter.getName());
            }
            case Conditions -> hasConditionChanges();
            case Actions -> hasActionChanges();
        };
        log().debug("setMod(" + section + ") -> " + modified);
        modifiedSections.put(section, modified);

        // The title icon reflects the new flag. The list sections also refresh their adapters,
        // because the working lists were changed in place.
        switch (section) {
            case Note ->
                    binding.noteTitle.setCompoundDrawablesWithIntrinsicBounds(modified ? R.drawable.ic_modified : R.drawable.ic_unmodified, 0, 0, 0);
            case Conditions -> {
                binding.conditionsTitle.setCompoundDrawablesWithIntrinsicBounds(modified ? R.drawable.ic_modified : R.drawable.ic_unmodified, 0, 0, 0);
                final RecyclerView.Adapter<?> adapter = binding.conditionsList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            case Actions -> {
                binding.actionsTitle.setCompoundDrawablesWithIntrinsicBounds(modified ? R.drawable.ic_modified : R.drawable.ic_unmodified, 0, 0, 0);
                final RecyclerView.Adapter<?> adapter = binding.actionsList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        // The result becomes true once any entry is true. For {Note: false, Conditions: true,
        // Actions: false} it ends true, and the save item shows.
        boolean anyModified = false;
        for (Object entry : modifiedSections.entrySet()) {
            if (anyModified || (Boolean) ((Map.Entry) entry).getValue()) anyModified = true;
        }
        log().debug("anyMod -> " + anyModified);
        if (menuItem != null) menuItem.setVisible(anyModified);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log().debug("create view");
        binding = FragmentOneFilterBinding.inflate(getLayoutInflater());

        // A non-negative index wins. getInt falls back to -1 when the key is missing, and then a
        // hash is tried. The index is null only when the fragment has no arguments at all.
        final String hash = getArguments() != null ? getArguments().getString("filter_hash") : null;
        final Integer index = getArguments() != null ? getArguments().getInt("filter_index", -1) : null;
        final Filter filter = (index == null || index < 0) ?
                (hash != null ? repository.findByHash(hash) : null) :
                repository.findByIndex(index);
        log().debug("filter(index:" + index + ",hash:" + hash + ") -> " + filter);
        newFilter = filter == null;
        sourceFilter = filter != null ? filter : new Filter(
                CollectionsKt.emptyList(),
                CollectionsKt.emptyList(),
                "");
        getViewModel().getTitle().setValue(getString(newFilter ? R.string.newFilter : R.string.editFilter));

        binding.noteText.setText(sourceFilter.getName());
        // The editor opens with the current note text, not the loaded name, so unsaved note edits
        // carry over between dialog openings.
        binding.noteEdit.setOnClickListener(v -> {
            showNoteEditor(binding.noteText.getText().toString());
        });

        // The working copies are filled anew, once a view is made again too, before the adapters
        // that share them are created.
        conditions.clear();
        conditions.addAll(sourceFilter.getConditions());
        binding.conditionsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.conditionsList.setAdapter(new ConditionAdapter(requireContext(), conditions,
                condition -> onConditionClicked(this, (Filter.Condition) condition)));
        binding.addCondition.setOnClickListener(v -> {
            showConditionEditor(new Filter.Condition(Filter.Condition.Type.Unknown, ""));
        });

        actions.clear();
        actions.addAll(sourceFilter.getActions());
        binding.actionsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.actionsList.setAdapter(new ActionAdapter(requireContext(), actions,
                action -> onActionClicked(this, (Filter.Action) action)));
        binding.addAction.setOnClickListener(v -> {
            showActionEditor(new Filter.Action(Filter.Action.Type.Unknown, 0));
        });

        // The provider is tied to the view's lifecycle. It is added once the view reaches RESUMED
        // and removed when the view is destroyed.
        requireActivity().addMenuProvider(
                new MenuProvider() {
                    @Override
                    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                        // Inflates only into an empty menu, so a repeated onCreateMenu call does
                        // not duplicate the items.
                        if (menu.size() == 0) menuInflater.inflate(R.menu.one_filter, menu);
                        if (menu instanceof MenuBuilder) ((MenuBuilder) menu).setOptionalIconsVisible(true);
                        for (int i = 0, size = menu.size(); i < size; i++) {
                            final MenuItem item = menu.getItem(i);
                            // Every item is hidden except delete, and delete only for a stored
                            // filter. Save stays hidden until refreshModified finds a change.
                            item.setVisible(item.getItemId() == R.id.menuDelete && !newFilter);
                            if (item.getItemId() == R.id.menuSave) menuItem = item;
                        }
                    }

                    @Override
                    public boolean onMenuItemSelected(MenuItem menuItem) {
                        log().debug("menu: " + menuItem.getTitle());

                        final int itemId = menuItem.getItemId();
                        // Save and delete pass their own results back as the handled flag; other
                        // items are left unhandled.
                        if (itemId == R.id.menuSave) return saveFilter();
                        if (itemId == R.id.menuDelete) return confirmDelete();
                        return false;
                    }
                },
                getViewLifecycleOwner(),
                Lifecycle.State.RESUMED);

        return binding.getRoot();
    }

    /**
     * Displays a list it does not own. The fragment changes that list and then calls
     * notifyDataSetChanged.
     */
    public static final class ActionAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final List items;
        private final Function1 listener;

        public ActionAdapter(Context context, List list, Function1 onClickListener) {
            this.context = context;
            this.items = list;
            this.listener = onClickListener;
        }

        public static final class ActionViewHolder extends RecyclerView.ViewHolder {

            public ActionViewHolder(View view) {
                super(view);
                final View findViewById = view.findViewById(R.id.actionText);
                label = (TextView) findViewById;
            }

            public final TextView getLabel() {
                return label;
            }

            private final TextView label;
        }

        public int getItemCount() {
            return items.size();
        }

        /**
         * Ids are positions, so they do not follow an item once it moves to the end after editing.
         */
        public long getItemId(int position) {
            return position;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ActionViewHolder) holder, position);
        }

        /**
         * A position outside the list binds nothing and leaves the holder's previous label and
         * click listener in place.
         */
        public void bindItem(ActionViewHolder holder, int position) {
            final Object item = CollectionsKt.getOrNull(items, position);
            if (item != null) {
                final Filter.Action action = (Filter.Action) item;
                // The click hands over the bound action object itself. The editor's identity check
                // and its list removal then match exactly that entry.
                holder.itemView.setOnClickListener(v -> {
                    listener.invoke(action);
                });
                holder.getLabel().setText(Filter.Action.Companion.describe(context, action));
            } else {
                return;
            }
        }

        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false);
            return new ActionViewHolder(view);
        }
    }

    /**
     * Same structure as ActionAdapter, over the shared conditions list and the item_condition
     * layout.
     */
    public static final class ConditionAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final List items;
        private final Function1 listener;

        public ConditionAdapter(Context context, List list, Function1 onClickListener) {
            this.context = context;
            this.items = list;
            this.listener = onClickListener;
        }

        public static final class ConditionViewHolder extends RecyclerView.ViewHolder {

            public ConditionViewHolder(View view) {
                super(view);
                final View findViewById = view.findViewById(R.id.conditionText);
                label = (TextView) findViewById;
            }

            public final TextView getLabel() {
                return label;
            }

            private final TextView label;
        }

        public int getItemCount() {
            return items.size();
        }

        public long getItemId(int position) {
            return position;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ConditionViewHolder) holder, position);
        }

        public void bindItem(ConditionViewHolder holder, int position) {
            // A position outside the list binds nothing, as in ActionAdapter.
            final Object item = CollectionsKt.getOrNull(items, position);
            if (item != null) {
                final Filter.Condition condition = (Filter.Condition) item;
                holder.itemView.setOnClickListener(v -> {
                    listener.invoke(condition);
                });
                holder.getLabel().setText(Filter.Condition.Companion.describe(context, condition));
            } else {
                return;
            }
        }

        public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_condition, parent, false);
            return new ConditionViewHolder(view);
        }
    }

    /**
     * Returns Unit because the adapter calls it through a Function1.
     */
    private static final Unit onConditionClicked(OneFilterFragment fragment, Filter.Condition condition) {
        fragment.log().debug("click: " + condition);
        fragment.showConditionEditor(condition);
        return Unit.INSTANCE;
    }

    private static final Unit onActionClicked(OneFilterFragment fragment, Filter.Action action) {
        fragment.log().debug("click: " + action);
        fragment.showActionEditor(action);
        return Unit.INSTANCE;
    }

    /**
     * Does nothing while the guard is set. Otherwise it resets the value text to the per-type
     * default from values and sets the description. PhoneFormatter.toVisibility receives true for
     * every type but ShortNumber, which decides the value row's visibility. Array lookups use the
     * type code, and an out-of-range code yields null instead of throwing.
     */
    private static final void bindConditionFields(Ref.BooleanRef skipNextUpdate, OneFilterFragment fragment, LinearLayout layout, EditText text, TextView descView, String[] values, String[] descriptions, int type) {
        if (skipNextUpdate.element) return;

        fragment.log().debug("update type: " + type);
        layout.setVisibility(PhoneFormatter.toVisibility(type != Filter.Condition.Type.ShortNumber.getCode()));
        text.setText((String) ArraysKt.getOrNull(values, type));
        descView.setText((String) ArraysKt.getOrNull(descriptions, type));
    }

    /**
     * Does nothing while the guard is set. Otherwise it picks the value list by type code (Delete
     * uses deleteValues, Forward uses forwardValues, anything else defaultValues) and installs a
     * fresh adapter, which resets the value spinner's selection.
     */
    private static final void bindActionFields(Ref.BooleanRef skipNextUpdate, OneFilterFragment fragment, TextView hintView, String[] hints, TextView descView, String[] descriptions, AppCompatSpinner valueSpinner, int type) {
        if (skipNextUpdate.element) return;

        final ArrayAdapter adapter = ArrayAdapter.createFromResource(
                fragment.requireContext(),
                type == Filter.Action.Type.Delete.getCode() ? R.array.deleteValues :
                        (type == Filter.Action.Type.Forward.getCode() ? R.array.forwardValues :
                                R.array.defaultValues),
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        valueSpinner.setAdapter(adapter);

        // Hints and descriptions are indexed by type code, and a code past either array gives
        // null.
        hintView.setText((String) ArraysKt.getOrNull(hints, type));
        descView.setText((String) ArraysKt.getOrNull(descriptions, type));
    }

    /**
     * These static helpers reach private members of the fragment, for callers outside its instance
     * methods.
     */
    public static final boolean onDeleteMenuClicked(OneFilterFragment oneFilterFragment) {
        return oneFilterFragment.confirmDelete();
    }

    public static final boolean onSaveMenuClicked(OneFilterFragment oneFilterFragment) {
        return oneFilterFragment.saveFilter();
    }

    public static final void setMenuItem(OneFilterFragment oneFilterFragment, MenuItem menuItem) {
        oneFilterFragment.menuItem = menuItem;
    }

    public static final boolean isNewFilter(OneFilterFragment oneFilterFragment) {
        return oneFilterFragment.newFilter;
    }

    /**
     * This takes values before descView and passes them to bindConditionFields in that method's
     * order, so swapping the arguments here would put description strings into the value text.
     */
    public static final void onConditionSpinnerSelected(Ref.BooleanRef guard, OneFilterFragment fragment, LinearLayout layout, EditText text, String[] values, TextView descView, String[] descriptions, int type) {
        bindConditionFields(guard, fragment, layout, text, descView, values, descriptions, type);
    }

    public static final void onActionSpinnerSelected(Ref.BooleanRef guard, OneFilterFragment fragment, TextView hintView, String[] hints, TextView descView, String[] descriptions, AppCompatSpinner spinner, int type) {
        bindActionFields(guard, fragment, hintView, hints, descView, descriptions, spinner, type);
    }

    /**
     * Keys of modifiedSections and the cases of both switches in refreshModified. A new section
     * needs an entry in each of them.
     */
    public enum FilterSection {
        Note,
        Conditions,
        Actions;
    }
}
