/*
 * Supplies the CreationExtras for view model creation. It runs an optional producer and falls back
 * to the activity's default extras. SmsActivity passes a null producer, so it always gets the
 * defaults.
 */
package ru.ixsarix.wearmsg.ui.sms;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class CreationExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {
    final ComponentActivity activity;
    final Function0 extrasProducer;

    public CreationExtrasProvider(Function0 extrasProducer, ComponentActivity componentActivity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = componentActivity;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras producedExtras;
        Function0 producer = this.extrasProducer;
        // The defaults are used both when no producer is set and when the producer returns null.
        return (producer == null || (producedExtras = (CreationExtras) producer.invoke()) == null) ? this.activity.getDefaultViewModelCreationExtras() : producedExtras;
    }
}
