package base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/**
 * The app's fragments: a tagged logger, navigation, messages to the user and safe activity starts.
 */
public abstract class BaseFragment extends Fragment {
    private final Logger logger;

    protected BaseFragment(String tag) {
        logger = new Logger(tag);
    }

    public Logger getLogger() {
        return logger;
    }

    /** Other names of getLogger that callers use. */
    public Logger getLog() { return getLogger(); }
    public Logger log() { return getLogger(); }

    /** The NavController of the nav host that shows this fragment. */
    public NavController getNavController() {
        return NavHostFragment.findNavController(this);
    }

    public Navigator navigator() {
        return new Navigator(this);
    }

    public void showToast(int messageId) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /** A message to the user, as a toast. */
    public void showMessage(int messageId) {
        showToast(messageId);
    }

    public void showErrorToast(int messageId) {
        logger.error(getString(messageId));
        showToast(messageId);
    }

    /** A step's status goes to the log. */
    public void showStatus(String status) {
        logger.debug(status);
    }

    /** Starts the activity; false, with the error logged, where nothing handles the intent. */
    public boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            logger.error("no activity: " + e.getMessage());
            return false;
        }
    }
}
