/*
 * Hosts the action log's navigation graph under a toolbar with an up button. onCreate inflates the
 * binding and sets it as content, then points the nav host at the binding's fragment container,
 * and only after that wires the toolbar and the listeners that use getNavController. Back presses
 * and the home button both go to popBackStackOrFinish. That method pops one destination, or
 * finishes the activity when nothing is left to pop.
 */
package ru.ixsarix.wearmsg.ui.actionlog;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;

import base.BaseActivity;
import ru.ixsarix.wearmsg.R;

import databinding.ActivityActionLogBinding;

@SuppressWarnings("KotlinInternalInJava")
public final class ActionLogActivity extends BaseActivity {
    private ActivityActionLogBinding binding;

    public ActionLogActivity() {
        super("ActionLog");
    }

    /**
     * Destination listener body; it only logs the route of each navigation and leaves the
     * arguments unused.
     */
    private static final void logNavigation(ActionLogActivity activity, NavController navController, NavDestination navDestination, Bundle bundle) {
        activity.getLogger().debug("navigate to " + navDestination.getRoute());
    }

    /**
     * popBackStack returns false when there is no entry to pop, as at the start destination, and
     * then the activity is finished; the flag tells whether a pop happened.
     */
    private final boolean popBackStackOrFinish() {
        boolean popped = getNavController().popBackStack();
        getLogger().debug("pop back stack: " + popped);
        if (!popped) finish();
        return popped;
    }

    /**
     * Static entry that the back callback below calls; that caller ignores the result.
     */
    public static final boolean handleBackPress(ActionLogActivity it) {
        return it.popBackStackOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLogger().debug("create");
        super.onCreate(savedInstanceState);

        ActivityActionLogBinding inflate = ActivityActionLogBinding.inflate(getLayoutInflater());
        this.binding = inflate;

        setContentView(inflate.getRoot());

        setupNavHost(binding.navHostFragment.getId());

        setToolbar(binding.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.action_log));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        getNavController().addOnDestinationChangedListener((controller, destination, arguments) -> logNavigation(this, controller, destination, arguments));
        // Enabled callback bound to this activity's lifecycle, so back is routed through the nav
        // stack before the activity closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress(ActionLogActivity.this);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        getLogger().debug("menu item: " + menuItem.getTitle());
        // The up button runs the same pop-or-finish step as back; the super call still runs for
        // every item, and its result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            popBackStackOrFinish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
