/*
 * Hosts the filter screens in a navigation container under a toolbar with an Up button. Both the
 * system back press and the Up button go through onBackRequested, which pops the navigation back
 * stack and finishes the activity when nothing is left to pop. The toolbar title follows the title
 * LiveData of an activity-scoped FiltersViewModel, which fragments resolving the same store can
 * set.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.Lazy;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.LiveData;

import base.BaseActivity;

import databinding.ActivityFiltersBinding;

import viewmodel.FiltersViewModel;

public final class FiltersActivity extends BaseActivity {
    private ActivityFiltersBinding binding;
    /**
     * Nothing is resolved until getValue. The first read is in onCreate after super.onCreate, when
     * the activity's store is available.
     */
    private final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(FiltersViewModel.class), new ComponentViewModelStoreProvider(this), new ComponentViewModelFactoryProvider(this), new ComponentCreationExtrasProvider(null, this));

    public FiltersActivity() {
        super("Filters");
    }

    private final FiltersViewModel getViewModel() {
        return (FiltersViewModel) this.viewModel.getValue();
    }

    /**
     * Runs through the observer registered in onCreate, which happens after binding is assigned,
     * so the null check does not trip once onCreate has run.
     */
    private static final Unit onTitleChanged(FiltersActivity filtersActivity, String str) {
        ActivityFiltersBinding activityFiltersBinding = filtersActivity.binding;
        if (activityFiltersBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityFiltersBinding = null;
        }
        activityFiltersBinding.toolbar.setTitle(str);
        return Unit.INSTANCE;
    }

    /**
     * popBackStack returns false when there is nothing to pop, as on the start destination, and
     * the activity then finishes. The label only tags the log line.
     */
    public static final boolean onBackRequested(FiltersActivity filtersActivity, String str) {
        boolean handled = filtersActivity.getNavController().popBackStack();
        filtersActivity.getLog().d("do back (" + str + "): " + handled);
        if (!handled) {
            filtersActivity.getLog().d("  -> finish");
            filtersActivity.finish();
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        getLog().d("create");
        super.onCreate(bundle);
        this.binding = ActivityFiltersBinding.inflate(getLayoutInflater());
        ActivityFiltersBinding activityFiltersBinding = this.binding;
        ActivityFiltersBinding activityFiltersBinding2 = null;
        if (activityFiltersBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityFiltersBinding = null;
        }
        setContentView(activityFiltersBinding.getRoot());
        ActivityFiltersBinding activityFiltersBinding3 = this.binding;
        if (activityFiltersBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityFiltersBinding3 = null;
        }
        // The nav host is set up with the container view's id from the content view set just
        // above, before the toolbar and callbacks are configured.
        setupNavHost(activityFiltersBinding3.fragmentContainer.getId());
        ActivityFiltersBinding activityFiltersBinding4 = this.binding;
        if (activityFiltersBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            activityFiltersBinding2 = activityFiltersBinding4;
        }
        setSupportActionBar(activityFiltersBinding2.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up button shows on every destination, including the start one, where pressing it
            // finishes the activity through onBackRequested.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The callback is enabled from the start and never disabled. It handles every back press
        // while the activity is started and replaces the default finish-on-back.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FiltersActivity.onBackRequested(FiltersActivity.this, "back");
            }
        });
        LiveData data = getViewModel().getTitle();
        Function1 titleListener = str -> onTitleChanged(this, (String) str);
        // Observed with the activity's lifecycle, so title updates reach the toolbar only while it
        // is started. The latest title is delivered when it becomes started again.
        data.observe(this, new FunctionObserver(titleListener));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Only android.R.id.home is handled here; every other item goes to the base
        // implementation.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Returns true whether or not the back stack was popped, because finishing the activity
        // also handles Up.
        onBackRequested(this, "home");
        return true;
    }
}
