/*
 * Lists every filter from the application's filter store in a vertical RecyclerView and routes
 * user actions on the rows. A tap opens the filter destination with the row position as
 * "filter_index". A long press opens a popup whose delete item asks for confirmation, deletes
 * through the store, rebinds the rows and shows the result. The options menu is narrowed to its
 * add item, which opens the same destination with no arguments. The screen title is set through a
 * FiltersViewModel taken from the host activity's store, so the activity can observe the same
 * instance.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.Lazy;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseFragment;
import ru.ixsarix.wearmsg.R;

import model.Filter;

import databinding.FragmentAllFiltersBinding;

import ru.ixsarix.wearmsg.common.AppContainer;

import util.PhoneFormatter;

import viewmodel.FiltersViewModel;

public final class AllFiltersFragment extends BaseFragment {
    /**
     * A new binding is created in each onCreateView, and onDeleteConfirm reads it to reach the
     * list's adapter. It stays null until the first view is created. Each guarded read below
     * throws an uninitialized-property exception naming "binding" if it is still null.
     */
    private FragmentAllFiltersBinding binding;
    /**
     * Resolved on the first getValue, which happens in onCreateView. The providers given in the
     * constructor read the host activity's store, factory and extras, so that first read must come
     * after the fragment is attached.
     */
    private final Lazy viewModel;

    /**
     * Keeps the given list by reference and never calls any notify method itself, so the rows
     * reflect list changes only when something else triggers a rebind (the popup's delete does).
     */
    public static final class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
        /**
         * Used only to turn actions and conditions into display text. Rows are inflated with the
         * parent's context instead.
         */
        private final Context context;
        /**
         * Read by position on each bind and for the row count.
         */
        private final List filters;
        /**
         * Called with the bound position and the filter when a row is tapped.
         */
        private final Function2 onClickListener;
        /**
         * Called with the row's item view, which becomes the popup's anchor, and the filter when a
         * row is long-pressed.
         */
        private final Function2 onLongClickListener;

        /**
         * Passes the position captured when the row was bound, not one looked up at click time.
         */
        private static final void onItemClick(FilterAdapter adapter, int i, Filter filter, View view) {
            adapter.onClickListener.invoke(Integer.valueOf(i), filter);
        }

        /**
         * Hands over the whole row view rather than the clicked view. Returning true consumes the
         * long press, so no ordinary click follows when the finger lifts.
         */
        private static final boolean onItemLongClick(FilterAdapter adapter, FilterViewHolder holder, Filter filter, View view) {
            Function2 listener = adapter.onLongClickListener;
            View view1 = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(view1, "itemView");
            listener.invoke(view1, filter);
            return true;
        }

        /**
         * This and formatSenders are the per-item transforms for the joinToString calls in
         * onBindViewHolder. Each action or condition is described with the adapter's context and
         * becomes one element of the row's comma-separated text.
         */
        private static final CharSequence formatTags(FilterAdapter adapter, Filter.Action tag) {
            Intrinsics.checkNotNullParameter(tag, "it");
            return Filter.Action.Companion.describe(adapter.context, tag);
        }

        private static final CharSequence formatSenders(FilterAdapter adapter, Filter.Condition sender) {
            Intrinsics.checkNotNullParameter(sender, "it");
            return Filter.Condition.Companion.describe(adapter.context, sender);
        }

        /**
         * Finds the three text views once per inflated row, so binding does not repeat the
         * lookups. Construction throws if item_filter lacks any of the three ids.
         */
        public static final class FilterViewHolder extends RecyclerView.ViewHolder {
            private final TextView sendersView;
            private final TextView tagsView;
            private final TextView titleView;

            public FilterViewHolder(View view) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                View findViewById = view.findViewById(R.id.filter_title);
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                this.titleView = (TextView) findViewById;
                View findViewById2 = view.findViewById(R.id.filter_tags);
                Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
                this.tagsView = (TextView) findViewById2;
                View findViewById3 = view.findViewById(R.id.filter_senders);
                Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
                this.sendersView = (TextView) findViewById3;
            }

            public final TextView getSendersView() {
                return this.sendersView;
            }

            public final TextView getTagsView() {
                return this.tagsView;
            }

            public final TextView getTitleView() {
                return this.titleView;
            }
        }

        /**
         * All four arguments must be non-null, and the list is kept as given.
         */
        public FilterAdapter(Context context, List filterList, Function2 onClickListener, Function2 onLongClickListener) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(filterList, "filterList");
            Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
            Intrinsics.checkNotNullParameter(onLongClickListener, "onLongClickListener");
            this.context = context;
            this.filters = filterList;
            this.onClickListener = onClickListener;
            this.onLongClickListener = onLongClickListener;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // Uses attachToRoot false because RecyclerView attaches the row itself. The parent is
            // still passed so the layout's params apply.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
            Intrinsics.checkNotNull(view);
            return new FilterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The count follows the list's size at the moment RecyclerView asks.
            return this.filters.size();
        }

        @Override
        public long getItemId(int i) {
            // Ids are the positions themselves, so a row's id changes when an item before it is
            // removed.
            return i;
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, final int i) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            // getOrNull yields null for a position outside the list, for example position 3 of a
            // three-item list. The bind then returns early and leaves the holder's previous
            // listeners and text in place.
            final Filter filter = (Filter) CollectionsKt.getOrNull(this.filters, i);
            if (filter == null) {
                return;
            }
            // Listeners are set again on every bind because holders are recycled, and each
            // captures this bind's position and filter.
            holder.itemView.setOnClickListener(view -> onItemClick(this, i, filter, view));
            FilterViewHolder filterViewHolder = holder;
            holder.itemView.setOnLongClickListener(view -> onItemLongClick(this, filterViewHolder, filter, view));
            // The title view is shown only when the name has at least one character.
            // PhoneFormatter.toVisibility derives the visibility from that test.
            holder.getTitleView().setVisibility(PhoneFormatter.toVisibility(filter.getName().length() > 0));
            holder.getTitleView().setText(filter.getName());
            // A limit of -1 means no truncation, so the "..." marker is never added. Two actions
            // described as A and B produce "A, B", and an empty list produces empty text.
            holder.getTagsView().setText(CollectionsKt.joinToString(filter.getActions(), ", ", "", "", -1, "...", tag -> formatTags(this, tag)));
            holder.getSendersView().setText(CollectionsKt.joinToString(filter.getConditions(), ", ", "", "", -1, "...", sender -> formatSenders(this, sender)));
        }
    }

    public AllFiltersFragment() {
        super("Filters.All");
        // The store, factory and extras all come from the host activity, not from this fragment.
        // The view model therefore outlives this fragment and is the same instance the activity
        // gets for this class from its own store.
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(FiltersViewModel.class), new FragmentViewModelStoreProvider(this), new FragmentCreationExtrasProvider(null, this), new FragmentViewModelFactoryProvider(this));
    }

    private final FiltersViewModel getViewModel() {
        return (FiltersViewModel) this.viewModel.getValue();
    }

    /**
     * The adapter position is passed as "filter_index" so the filter destination can find the
     * entry by position. Returning Unit satisfies the Function2 the adapter calls.
     */
    private static final Unit onFilterClick(AllFiltersFragment fragment, int i, Filter filter) {
        Intrinsics.checkNotNullParameter(filter, "filter");
        fragment.getLog().d("click: " + filter);
        Bundle bundle = new Bundle();
        bundle.putInt("filter_index", i);
        fragment.getNavController().navigate(R.id.nav_filter, bundle);
        return Unit.INSTANCE;
    }

    /**
     * The popup is anchored to the long-pressed row, so it opens beside that row.
     */
    private static final Unit onFilterLongClick(final AllFiltersFragment fragment, View view, final Filter filter) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(filter, "filter");
        fragment.getLog().d("long click: " + filter);
        // The ContextThemeWrapper applies R.style.PopupMenuStyle to the popup. setForceShowIcon
        // makes item icons appear, which popup menus hide by default.
        final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(fragment.requireContext(), R.style.PopupMenuStyle), view);
        popupMenu.inflate(R.menu.menu_filter_popup);
        popupMenu.setForceShowIcon(true);
        // Captures the filter and the popup, so the item handler knows which filter it acts on and
        // can dismiss the popup.
        popupMenu.setOnMenuItemClickListener(item -> onPopupMenuItemClick(fragment, filter, popupMenu, item));
        popupMenu.show();
        return Unit.INSTANCE;
    }

    /**
     * Only menu_delete acts, and the filter is removed only from the listener given with
     * R.string.delete. Every item returns true, so the selection always counts as handled.
     */
    private static final boolean onPopupMenuItemClick(AllFiltersFragment fragment, final Filter filter, PopupMenu popupMenu, MenuItem menuItem) {
        fragment.getLog().d("popup: " + ((Object) menuItem.getTitle()) + " -> " + filter);
        if (menuItem.getItemId() == R.id.menu_delete) {
            // The Cancel button's listener does nothing, so Cancel only closes the dialog.
            new AlertDialog.Builder(fragment.requireContext()).setIcon(R.drawable.ic_delete).setTitle(R.string.delete_filter_title).setMessage(R.string.delete_filter_text).setNegativeButton(R.string.cancel, (dialogInterface, i) -> { }).setPositiveButton(R.string.delete, (dialogInterface, i) -> onDeleteConfirm(filter, fragment, dialogInterface, i)).show();
        }
        // The popup is dismissed for every item, delete included, because the confirmation dialog
        // is shown on its own.
        popupMenu.dismiss();
        return true;
    }

    private static final void onDeleteConfirm(Filter filter, AllFiltersFragment fragment, DialogInterface dialogInterface, int i) {
        // delete reports whether the filter was found, and the message shown follows that result.
        // The adapter shows the store's list, so it is told to rebind the rows.
        boolean removed = AppContainer.INSTANCE.getFilterStore().delete(filter);
        fragment.getLog().d("  [delete filter] -> " + removed);
        // notifyDataSetChanged rebinds every row whatever was removed. This reads binding without
        // the null check the other reads make, so onCreateView must have run first. That holds
        // because the rows that open this dialog exist only after it.
        fragment.binding.recyclerView.getAdapter().notifyDataSetChanged();
        fragment.showMessage(removed ? R.string.filter_deleted : R.string.filter_not_deleted);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        getLog().d("create view");
        // Uses the fragment's own getLayoutInflater and passes no container. The fragment
        // machinery attaches the returned root.
        this.binding = FragmentAllFiltersBinding.inflate(getLayoutInflater());
        // The shared title is set again each time this view is created, so the toolbar shows this
        // screen's title whenever its view is rebuilt.
        getViewModel().getTitle().setValue(getString(R.string.all_filters));
        FragmentAllFiltersBinding fragmentAllFiltersBinding = this.binding;
        if (fragmentAllFiltersBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentAllFiltersBinding = null;
        }
        fragmentAllFiltersBinding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter keeps the list object returned by getFilters. The two lambdas cast the
        // Function2 arguments back to their types and pass them on to onFilterClick and
        // onFilterLongClick.
        FilterAdapter filterAdapter = new FilterAdapter(requireContext(), AppContainer.INSTANCE.getFilterStore().getFilters(), (index, filter) -> onFilterClick(this, (Integer) index, (Filter) filter), (view, filter) -> onFilterLongClick(this, (View) view, (Filter) filter));
        FragmentAllFiltersBinding fragmentAllFiltersBinding2 = this.binding;
        if (fragmentAllFiltersBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentAllFiltersBinding2 = null;
        }
        fragmentAllFiltersBinding2.recyclerView.setAdapter(filterAdapter);
        ComponentActivity activity = requireActivity();
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                Intrinsics.checkNotNullParameter(menu, "menu");
                Intrinsics.checkNotNullParameter(menuInflater, "menuInflater");
                // menu_filters is inflated only into an empty menu, so a menu that already has
                // items is not inflated a second time.
                if (menu.size() == 0) {
                    menuInflater.inflate(R.menu.menu_filters, menu);
                }
                // setOptionalIconsVisible makes icons appear for overflow items, which MenuBuilder
                // otherwise hides. Menus of other types are left as they are.
                if (menu instanceof MenuBuilder) {
                    ((MenuBuilder) menu).setOptionalIconsVisible(true);
                }
                // Hides every item except menu_add, including any items already in the menu before
                // this provider ran.
                int size = menu.size();
                for (int i = 0; i < size; i++) {
                    MenuItem item = menu.getItem(i);
                    item.setVisible(item.getItemId() == R.id.menu_add);
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                Intrinsics.checkNotNullParameter(menuItem, "menuItem");
                AllFiltersFragment.this.getLog().d("menu: " + ((Object) menuItem.getTitle()));
                // Returning false for other items lets the activity and other providers handle
                // them.
                if (menuItem.getItemId() != R.id.menu_add) {
                    return false;
                }
                // Navigates with no arguments, so unlike a row tap no "filter_index" is passed.
                AllFiltersFragment.this.getNavController().navigate(R.id.nav_filter);
                return true;
            }
        };
        androidx.lifecycle.LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        Intrinsics.checkNotNullExpressionValue(lifecycleOwner, "getViewLifecycleOwner(...)");
        // Because the provider is tied to the view's lifecycle and the RESUMED state, it is in the
        // activity's menu only while this view is resumed. It is removed for good when the view is
        // destroyed, and each new view adds a new provider.
        activity.addMenuProvider(menuProvider, lifecycleOwner, Lifecycle.State.RESUMED);
        FragmentAllFiltersBinding fragmentAllFiltersBinding3 = this.binding;
        if (fragmentAllFiltersBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentAllFiltersBinding3 = null;
        }
        return fragmentAllFiltersBinding3.getRoot();
    }
}
