/*
 * Supplies CreationExtras for a ViewModelLazy. It returns the producer's result when a producer is
 * given and returns non-null, and otherwise the activity's default extras.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class ComponentCreationExtrasProvider extends Lambda implements Function0 {
    final ComponentActivity activity;
    final Function0 extrasProducer;

    public ComponentCreationExtrasProvider(Function0 extrasProducer, ComponentActivity componentActivity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = componentActivity;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras producedExtras;
        Function0 producer = this.extrasProducer;
        // FiltersActivity passes a null producer, so for it this always falls back to the
        // activity's default extras.
        if (producer == null || (producedExtras = (CreationExtras) producer.invoke()) == null) {
            return this.activity.getDefaultViewModelCreationExtras();
        } else {
            return producedExtras;
        }
    }
}
