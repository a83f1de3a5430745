/*
 * Hosts the preference screens in a navigation host under a toolbar. onCreate builds the layout
 * and wires up the toolbar and the host, the options menu opens the system screen, and the home
 * button steps back through the navigation stack.
 */
package ru.ixsarix.wearmsg.ui.pref;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import base.BaseActivity;

import ru.ixsarix.wearmsg.R;

/** Settings: the SMS screen first, the system screen from the menu. */
public final class PrefActivity extends BaseActivity {

    public PrefActivity() {
        super("Pref");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLogger().debug("create");
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and the host are looked up, since both live in
        // it.
        setContentView(R.layout.activity_pref);
        setToolbar(findViewById(R.id.toolbar));
        setupNavHost(R.id.nav_host_fragment);
        actionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pref, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getLogger().debug("menu item: " + item.getTitle());
        if (item.getItemId() == R.id.pref_system_dest) {
            // The menu item and the destination share one id, so the id that was picked is the id
            // navigated to.
            getNavController().navigate(R.id.pref_system_dest);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // popBackStack returns false when there is nothing left to pop, i.e. on the first
            // screen, and the activity then closes.
            if (!getNavController().popBackStack()) finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
