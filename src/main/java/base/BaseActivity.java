/*
 * Base for the app's activities. Each subclass passes a tag for its Logger and gets a main-thread
 * Handler, the app-wide Settings from AppContainer.config and a NavController. Only setupNavHost
 * fills the NavController field, so a subclass calls it after setting a content view that holds
 * the nav host. Before that call, getNavController returns null.
 */
package base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.Settings;

/** The app's activities: a tagged logger, the toolbar as action bar and the nav host. */
public abstract class BaseActivity extends AppCompatActivity {
    private final Logger logger;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whatever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NavController navController;

    protected BaseActivity(String tag) {
        logger = new Logger(tag);
    }

    public Logger getLogger() {
        return logger;
    }

    public Context getContext() {
        // The activity is itself a Context; getAppContext gives the longer-lived application
        // context instead.
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    public Settings prefs() {
        return AppContainer.config.getSettings();
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /** Other names of getLogger that callers use. */
    public Logger getLog() { return getLogger(); }
    public Logger getAppLog() { return getLogger(); }
    public Logger logger() { return getLogger(); }

    /** Takes the NavController of the NavHostFragment in the container with this id. */
    public void setupNavHost(int navHostId) {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(navHostId);
        navController = host.getNavController();
    }

    public NavController getNavController() {
        return navController;
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public ActionBar actionBar() {
        return getSupportActionBar();
    }
}
