/*
 * Returns the hosting activity's ViewModelStore, so the view model lives as long as the activity,
 * not the fragment, and is shared with anything else that asks the same activity for it.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

/**
 * Supplies the activity's store to the lazy view model. requireActivity throws when the fragment
 * is not attached, so the view model must not be read before attach.
 */
public final class ActivityViewModelStoreSupplier extends Lambda implements Function0 {

    final Fragment fragment;

    public ActivityViewModelStoreSupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        // Looked up on every call, so it follows the activity the fragment is attached to at that
        // moment.
        return fragment.requireActivity().getViewModelStore();
    }
}
