/*
 * A zero-argument function that returns the hosting activity's default ViewModelProvider factory,
 * read at each call, so the fragment must be attached when it runs.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Supplies the activity's default factory, so the view model is built the same way as one the
 * activity requests itself.
 */
public final class ViewModelFactorySupplier extends Lambda implements Function0 {

    final Fragment fragment;

    public ViewModelFactorySupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return fragment.requireActivity().getDefaultViewModelProviderFactory();
    }
}
