/*
 * Gives a ViewModelLazy the activity's own ViewModelStore. That scopes the created view models to
 * the activity and lets fragments reading the same store share them.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

public final class ComponentViewModelStoreProvider extends Lambda implements Function0 {
    final ComponentActivity activity;

    public ComponentViewModelStoreProvider(ComponentActivity componentActivity) {
        super(0);
        this.activity = componentActivity;
    }

    @Override
    public final ViewModelStore invoke() {
        return this.activity.getViewModelStore();
    }
}
