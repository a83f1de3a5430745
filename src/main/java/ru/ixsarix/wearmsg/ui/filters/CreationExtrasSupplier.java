/*
 * A zero-argument function for the lazy view model that returns creation extras, asking the
 * initializer first and the hosting activity second.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Supplies creation extras. A non-null result from the initializer wins, otherwise the activity's
 * default extras are used. The fragment passes null, so the activity defaults always apply.
 */
public final class CreationExtrasSupplier extends Lambda implements Function0 {

    final Function0 initializer;
    final Fragment fragment;

    public CreationExtrasSupplier(Function0 initializer, Fragment fragment) {
        super(0);
        this.initializer = initializer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras producedExtras;
        Function0 producer = initializer;
        // The initializer runs on every call and its result is cast, so anything other than
        // CreationExtras or null throws ClassCastException.
        if (producer != null && (producedExtras = (CreationExtras) producer.invoke()) != null) {
            return producedExtras;
        }
        // Needs the fragment to be attached, since requireActivity throws otherwise.
        return fragment.requireActivity().getDefaultViewModelCreationExtras();
    }
}
