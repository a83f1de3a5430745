/*
 * Hands a ViewModelLazy the activity's default ViewModelProvider.Factory each time it is invoked,
 * so view models are built by whatever factory the activity provides.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

public final class ComponentViewModelFactoryProvider extends Lambda implements Function0 {
    final ComponentActivity activity;

    public ComponentViewModelFactoryProvider(ComponentActivity componentActivity) {
        super(0);
        this.activity = componentActivity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
