/*
 * Supplies CreationExtras to a fragment's view model lazy. It returns the producer's result when a
 * producer exists and returns non-null, and otherwise the host activity's default extras. This
 * matches the activity-scoped store and factory that the sibling providers return.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class FragmentCreationExtrasProvider extends Lambda implements Function0 {
    final Fragment fragment;
    final Function0 extrasProducer;

    public FragmentCreationExtrasProvider(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        CreationExtras producedExtras;
        Function0 producer = this.extrasProducer;
        if (producer != null && (producedExtras = (CreationExtras) producer.invoke()) != null) {
            return producedExtras;
        }
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // fallback works only after attachment.
        extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
        Intrinsics.checkNotNullExpressionValue(extras, "requireActivity().defaultViewModelCreationExtras");
        return extras;
    }
}
