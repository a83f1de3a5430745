package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/** The app's activities: a tagged logger, the toolbar as action bar and the nav host. */
public abstract class BaseActivity extends AppCompatActivity {
    private final Logger logger;
    private NavController navController;

    protected BaseActivity(String tag) {
        logger = new Logger(tag);
    }

    public Logger getLogger() {
        return logger;
    }

    /** Another name of getLogger that callers use. */
    public Logger getLog() { return getLogger(); }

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
}
