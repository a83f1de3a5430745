/*
 * Base for the app's fragments. Each subclass passes a tag for its Logger and gets toasts,
 * app-wide services from AppContainer.config, navigation through its nav host, and launchers for
 * permission and SMS role requests. The launchers are registered at construction and their results
 * reach only the log, so a subclass learns the outcome by checking again later. Messages reach the
 * user as short toasts, while statuses and errors go through the Logger to logcat and the log
 * file.
 */
package base;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import helper.ContactsHelper;
import helper.SmsRoleManager;
import permission.PermissionSets;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.Settings;
import ru.ixsarix.wearmsg.common.sms.SmsRepository;
import viewmodel.SmsViewModel;

/** The app's fragments: a tagged logger, messages to the user, settings and permission requests. */
public abstract class BaseFragment extends Fragment {
    private final Logger logger;
    private final ActivityResultLauncher<String[]> permissionsLauncher;
    private final ActivityResultLauncher<Intent> roleLauncher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SmsViewModel smsViewModel;

    protected BaseFragment(String tag) {
        logger = new Logger(tag);
        // Result launchers have to be registered before the fragment is created, which is why both
        // are made here in the constructor rather than in a lifecycle callback.
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> logger.debug("permissions: " + result));
        roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> logger.debug("sms role result: " + result.getResultCode()));
    }

    public Logger getLogger() {
        return logger;
    }

    public void logInfo(String message) {
        logger.debug(message);
    }

    public Context context() {
        return requireContext();
    }

    public Settings settings() {
        return AppContainer.config.getSettings();
    }

    /** The activity's view model, shared by its fragments; kept once taken, as a lazy activity view model is. */
    public SmsViewModel getSmsViewModel() {
        // ViewModelProvider on the activity gives one instance per activity, shared by all of its
        // fragments; requireActivity throws if the fragment is not attached yet.
        if (smsViewModel == null) smsViewModel = new ViewModelProvider(requireActivity()).get(SmsViewModel.class);
        return smsViewModel;
    }

    public SmsRepository smsRepository() {
        return AppContainer.config.getSmsRepository();
    }

    public ContactsHelper getContactSource() {
        return AppContainer.config.getContactsHelper();
    }

    /** Other names of getLogger that callers use. */
    public Logger getLog() { return getLogger(); }
    public Logger log() { return getLogger(); }
    public Logger logger() { return getLogger(); }

    /** The NavController of the nav host that shows this fragment. */
    public NavController getNavController() {
        return NavHostFragment.findNavController(this);
    }

    public Navigator navigator() {
        // A new Navigator on each call, wrapping the controller of the nav host that currently
        // shows this fragment.
        return new Navigator(getNavController());
    }

    public Handler getHandler() {
        return handler;
    }

    public ClipboardManager clipboardManager() {
        return requireContext().getSystemService(ClipboardManager.class);
    }

    public BaseActivity toolbarHost() {
        // The cast requires the host activity to extend BaseActivity; any other host throws
        // ClassCastException.
        return (BaseActivity) requireActivity();
    }

    public void showToast(int messageId) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showErrorToast(int messageId) {
        // The string is resolved here for the log, then showToast resolves the same id again for
        // the toast.
        logger.error(getString(messageId));
        showToast(messageId);
    }

    public void showMessage(int messageId) {
        showToast(messageId);
    }

    /** A step's status goes to the log. */
    public void showStatus(String status) {
        logger.debug(status);
    }

    /** Permission checks apply from Android 6, where permissions are granted at run time. */
    public boolean shouldCheckPermissions() {
        // True on API 23 and up; below that, permissions are granted at install.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public void requestSmsPermissions() {
        // Asks for every permission in the SMS set of PermissionSets in one dialog; the map of
        // grants per permission is only logged.
        permissionsLauncher.launch(PermissionSets.INSTANCE.smsPermissions());
    }

    /** Asks the system for the SMS role where the role exists. */
    public void requestSmsRole() {
        Intent intent = SmsRoleManager.INSTANCE.createRoleIntent(requireContext());
        logger.debug("request sms role: " + intent);
        // With a null intent nothing is launched, and only the log line above records it.
        if (intent != null) roleLauncher.launch(intent);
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
