/*
 * Main SMS screen: hosts a navigation graph under a toolbar, routes menu items, and on every
 * resume runs a chain of checks for the default SMS role, SMS permissions and contacts
 * permissions. Each check either launches a system request or shows a message panel with up to two
 * action buttons. Results from the role and permission launchers flow back into the shared
 * SmsViewModel, which is created lazily. The fields permissionType, permissionsLaunchTime and
 * permissionsPromptDisabled tie each permission request to the single permissions callback. The
 * request age decides whether a denial came without a prompt and whether a new request may start.
 * ACTION_SENDTO intents open the new-chat destination with the number from their data.
 */
package ru.ixsarix.wearmsg.ui.sms;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.NavDestination;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import util.PhoneFormatter;
import util.SettingsNavigator;

import base.BaseActivity;
import ru.ixsarix.wearmsg.R;

import databinding.ActivitySmsBinding;

import helper.ContactsHelper;
import helper.SmsRoleManager;

import permission.PermissionSets;

import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.sms.SmsRepository;
import ru.ixsarix.wearmsg.ui.actionlog.ActionLogActivity;
import ru.ixsarix.wearmsg.ui.filters.FiltersActivity;
import ru.ixsarix.wearmsg.ui.pref.PrefActivity;

import viewmodel.SmsViewModel;

public final class SmsActivity extends BaseActivity {
    /**
     * Both helpers are fetched from AppContainer.config once, when the activity object is built.
     */
    private final SmsRepository smsRepository;
    private final ContactsHelper contactsHelper;
    /**
     * Resolved on the first getValue() call through getViewModel(). Every later call returns that
     * same instance from the activity's ViewModelStore.
     */
    private final Lazy<SmsViewModel> viewModelLazy;
    private final ActivityResultLauncher<Intent> smsRoleLauncher;
    private final Function0<Unit> cancelNotifications;
    // the same instance is posted and removed, so a pending cancel can be dropped
    private final Runnable cancelNotificationsTask;
    /**
     * Records which set the last requestPermissions call asked for, and the shared permissions
     * callback switches on it. It is updated even when the prompt is disabled and nothing is
     * launched. While it is still None, a callback only reaches the default branch.
     */
    private PermissionType permissionType;
    /**
     * Wall-clock millis of the last permission launch that really happened; 0 means no launch yet.
     */
    private long permissionsLaunchTime;
    /**
     * Set only by the permissions callback. Once true, requestPermissions never launches again for
     * this activity instance.
     */
    private boolean permissionsPromptDisabled;
    private final ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Assigned in onCreate; every view access below depends on that having run.
     */
    private ActivitySmsBinding binding;

    public SmsActivity() {
        super("Sms");
        smsRepository = AppContainer.config.getSmsRepository();
        contactsHelper = AppContainer.config.getContactsHelper();
        // Store, factory and extras all come from this activity. The null producer makes
        // CreationExtrasProvider return the activity's default extras.
        viewModelLazy = new ViewModelLazy<SmsViewModel>(
                Reflection.getOrCreateKotlinClass(SmsViewModel.class),
                new ViewModelStoreProvider(this), new DefaultFactoryProvider(this),
                new CreationExtrasProvider(null, this));
        // Launchers are registered while fields are initialised, because registerForActivityResult
        // must be called before the activity is started.
        smsRoleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            logger().debug("  [request sms role] resultCode: " + result.getResultCode());
            // Only RESULT_OK grants SMS access; a cancelled or failed
            // role request leaves the view model unchanged.
            if (result.getResultCode() == Activity.RESULT_OK) {
                logger().debug("  -> sms role granted");
                getViewModel().grantSmsAccess(true);
            }
        });
        // Returns Unit.INSTANCE to satisfy Function0<Unit>.
        cancelNotifications = () -> {
            logger().debug("cancel notifications");
            AppContainer.config.notifications().cancelAll();
            return Unit.INSTANCE;
        };
        cancelNotificationsTask = () -> cancelNotifications.invoke();
        permissionType = PermissionType.None;
        // One callback serves both SMS and contacts requests; permissionType, set by
        // requestPermissions, tells them apart.
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> permissions) -> {
                    long delay = getPermissionRequestAge();
                    logger().debug("permissions request results [" + delay + " ms]");
                    // every result is logged, not only up to the first denied one
                    boolean allGranted = true;
                    // For example, {A: true, B: false} ends with allGranted false. An empty result
                    // map leaves allGranted true and counts as all granted.
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String name = entry.getKey();
                        boolean granted = entry.getValue();
                        logger().debug("  " + name + " -> " + granted);
                        allGranted = allGranted && granted;
                    }
                    if (allGranted) {
                        logger().debug("  -> all granted");
                        switch (permissionType) {
                            case SMS:
                                // The LiveData flag is set before onSmsGranted() runs, so that
                                // call already sees the granted state.
                                getViewModel().getSmsGranted().setValue(true);
                                getViewModel().onSmsGranted();
                                return;
                            case Contacts: {
                                // Contacts count as granted only once the view model holds a
                                // non-empty contact list. A null or empty list leaves
                                // contactsGranted unchanged, though contactsRequest is still set.
                                getViewModel().getContactsRequest().setValue(true);
                                if (contactsHelper.isEnabled()) {
                                    // The helper is reloaded only when it reports itself enabled.
                                    contactsHelper.reload("phoneMain");
                                }
                                Collection<?> contacts = getViewModel().getContacts().getValue();
                                if (contacts != null && !contacts.isEmpty()) {
                                    getViewModel().getContactsGranted().setValue(true);
                                }
                                return;
                            }
                            default:
                                logger().debug("  x: unknown type [" + permissionType + "]");
                                return;
                        }
                    }
                    logger().debug("  -> not granted for " + delay + " ms");
                    // an answer faster than a user could give means the system denied without asking
                    if (delay < 1000L) {
                        logger().debug("  -> disable prompt");
                        permissionsPromptDisabled = true;
                    }
                });
    }

    /**
     * Milliseconds since the last launched permission request. onResume starts a new request only
     * when this exceeds 2000, so a resume within two seconds of a launch shows the message panel
     * instead.
     */
    private long getPermissionRequestAge() {
        // Without this branch the age would be the whole time since the epoch, because
        // currentTimeMillis() minus 0 is just the clock value. A request never launched counts as
        // old enough to launch one.
        if (permissionsLaunchTime == 0L) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - permissionsLaunchTime;
    }

    private SmsViewModel getViewModel() {
        return viewModelLazy.getValue();
    }

    /**
     * Order matters: the binding is inflated and set as content before the nav host and toolbar,
     * which refer to its views.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        logger().debug("create");
        super.onCreate(bundle);
        binding = ActivitySmsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs before any getNavController() call below.
        setupNavHost(binding.navHostFragment.getId());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The chat list shows a menu icon as the up indicator, and every other destination shows
        // the launcher foreground.
        getNavController().addOnDestinationChangedListener((controller, destination, arguments) -> {
            logger().debug("navigate to " + destination.getDisplayName());
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setHomeAsUpIndicator(destination.getId() == R.id.all_chats_dest ? R.drawable.ic_baseline_menu_24
                        : R.drawable.ic_launcher_foreground);
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The activity finishes whenever popBackStack reports nothing to pop, after
                // tryPopBackStack has done its own navigation.
                if (!tryPopBackStack()) {
                    logger().debug("back -> false -> finish");
                    finish();
                }
            }
        });
        // With this owner and RESUMED, the menu is present only while the activity is resumed.
        addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.all_chats_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                boolean handled;
                // Filters, action log, role request and new chat are handled here. Any other id
                // returns false, so the click is left to other handlers.
                if (itemId == R.id.filters) {
                    startActivity(new Intent(getContext(), FiltersActivity.class));
                    handled = true;
                } else if (itemId == R.id.actions_log) {
                    startActivity(new Intent(getContext(), ActionLogActivity.class));
                    handled = true;
                } else if (itemId == R.id.request_role) {
                    showRoleDialog();
                    handled = true;
                } else if (itemId == R.id.new_chat) {
                    getNavController().navigate(R.id.new_chat_dest);
                    handled = true;
                } else {
                    handled = false;
                }
                logger().debug("menu: " + menuItem.getTitle() + " -> " + handled);
                return handled;
            }
        }, this, Lifecycle.State.RESUMED);
        // Each title change becomes the toolbar subtitle; the value is cast to String.
        getViewModel().getTitle().observe(this, new FunctionObserver(title -> {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setSubtitle((String) title);
            }
            return Unit.INSTANCE;
        }));
        // Closing only hides the panel; the next onResume may show it again.
        binding.closeButton.setOnClickListener(view -> binding.messagePanel.setVisibility(View.GONE));
        getViewModel().onCreated();
        logger().debug("cancel notifications via 1 sec");
        // Notifications are cancelled one second after creation unless onPause removes the task
        // first, so a brief visit leaves them in place.
        getHandler().postDelayed(cancelNotificationsTask, 1000L);
        // Only the launching intent is handled here; onNewIntent handles later ones.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        logger().debug("destroy");
        super.onDestroy();
        // The view model is told after the superclass has finished its own teardown.
        getViewModel().onDestroyed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger().debug("new intent: " + intent.getAction() + " " + intent.getData());
        handleIntent(intent);
    }

    /**
     * Home pops the nav stack, and at the root, where nothing pops, it opens AboutActivity.
     * Whether or not an id matched, the result is super's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        logger().debug("menu item: " + menuItem.getTitle());
        int itemId = menuItem.getItemId();
        if (itemId == R.id.prefs) {
            startActivity(new Intent(this, PrefActivity.class));
        } else if (itemId == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (itemId == android.R.id.home) {
            if (!tryPopBackStack()) {
                startActivity(new Intent(this, AboutActivity.class));
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        logger().debug("pause");
        super.onPause();
        // Drops the delayed notification cancel if it has not run yet.
        getHandler().removeCallbacks(cancelNotificationsTask);
    }

    /**
     * Example: role granted, SMS permissions present, contacts missing, and not the first launch.
     * That path shows the contacts message with DisableContacts and Permissions buttons.
     */
    @Override
    protected void onResume() {
        logger().debug("resume");
        super.onResume();
        getViewModel().onResumed();

        String ageSt = getPermissionRequestAge() + " ms";
        logger().debug("firstLaunch:" + prefs().isFirstLaunch() + " disableCheckSmsRole:"
                + prefs().isCheckSmsRoleDisabled() + " permissionsLaunchAge:" + ageSt);

        // Turning off the role check lets the permission checks run without the default SMS role.
        if (getViewModel().isSmsRoleGranted() || prefs().isCheckSmsRoleDisabled()) {
            if (!getViewModel().hasSmsPermissions()) {
                // A system request starts only on first launch and when no launch happened in the
                // last 2000 ms. If nothing was ever launched, the age is Long.MAX_VALUE, which
                // passes.
                if (prefs().isFirstLaunch()
                        && getPermissionRequestAge() > 2000L) {
                    logger().debug("request sms permissions");
                    requestPermissions(PermissionType.SMS, PermissionSets.INSTANCE.smsPermissions());
                } else {
                    logger().debug("show sms permissions message");
                    showMessage(getString(R.string.message_no_sms_access),
                            CollectionsKt.listOf(MessageAction.Permissions));
                }
            } else if (getViewModel().hasContactsPermissions() || prefs().isContactsCheckDisabled()) {
                logger().debug("all right");
                // An empty message hides the panel. Only here is firstLaunch cleared, so the
                // request paths can repeat on later resumes until SMS and contacts are both
                // settled.
                showMessage("", null);
                prefs().setFirstLaunch(false);
            } else if (prefs().isFirstLaunch()
                    && getPermissionRequestAge() > 2000L) {
                logger().debug("request contacts permissions");
                requestPermissions(PermissionType.Contacts, PermissionSets.INSTANCE.contactsPermissions());
            } else {
                logger().debug("show contacts permissions message");
                showMessage(getString(R.string.message_no_contacts_access),
                        CollectionsKt.listOf(MessageAction.DisableContacts, MessageAction.Permissions));
            }
        } else if (prefs().isFirstLaunch()) {
            logger().debug("show role alert");
            // On first launch without the role, a dialog asks for it. On later launches the
            // message panel is used instead.
            new AlertDialog.Builder(getContext())
                    .setIcon(R.drawable.ic_defaultapp)
                    .setTitle(R.string.role_alert_title)
                    .setMessage(R.string.message_no_default_sms_app)
                    .setPositiveButton(R.string.role_alert_positive, (dialog, which) -> launchSmsRoleRequest())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        logger().debug("disable sms role check");
                        prefs().setCheckSmsRoleDisabled(true);
                        // After the check is switched off, running onResume again moves straight
                        // on to the permission checks.
                        onResume();
                    }).show();
        } else {
            logger().debug("show role message");
            // DisableDefaults takes the first button and DefaultApps the second.
            showMessage(getString(R.string.message_no_default_sms_app),
                    CollectionsKt.listOf(MessageAction.DisableDefaults, MessageAction.DefaultApps));
        }
        // Runs whichever branch ran above: with SMS access, a null or empty contact list is
        // refreshed.
        if (getViewModel().hasSmsPermissions()) {
            Collection<?> contacts = getViewModel().getContacts().getValue();
            if (contacts == null || contacts.isEmpty()) {
                getViewModel().refreshContacts();
            }
        }
        // Runs last, after the checks above may have changed granted flags or requests.
        getViewModel().updateState();
    }

    /**
     * Opened from the request_role menu item. Its cancel button does nothing, unlike the
     * first-launch alert, which turns the role check off.
     */
    private void showRoleDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_defaultapp)
                .setTitle(R.string.app_name)
                .setMessage(R.string.role_request_message)
                .setPositiveButton(R.string.role_alert_positive, (dialog, which) -> launchSmsRoleRequest())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Returns whether a pop happened. On failure it makes sure the chat list is shown. For
     * example, if new_chat_dest is the only entry, the pop fails, current is new_chat_dest, and it
     * navigates to all_chats_dest but still returns false.
     */
    private boolean tryPopBackStack() {
        boolean canPopBack = getNavController().popBackStack();
        logger().debug("pop back stack: " + canPopBack);
        if (!canPopBack) {
            NavDestination destination = getNavController().getCurrentDestination();
            // Boxed to Integer so that having no current destination can be told apart from any
            // id.
            Integer current = destination != null ? destination.getId() : null;
            boolean atAllChats = current != null && current == R.id.all_chats_dest;
            logger().debug("current destination: " + current + " (all_chats=" + atAllChats + ")");
            if (current == null || !atAllChats) {
                getNavController().navigate(R.id.all_chats_dest);
            }
        }
        return canPopBack;
    }

    /**
     * For example, data "smsto:12345?body=hi" has scheme-specific part "12345?body=hi". The split
     * gives ["12345", "body=hi"], and "12345" is formatted and passed as the "number" argument.
     * Missing data becomes "", which splits to [""].
     */
    private void handleIntent(Intent intent) {
        logger().debug("process intent: " + intent.getAction() + " " + intent.getData());
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_SENDTO)) {
            Uri data = intent.getData();
            String schemeSpecificPart = data != null ? data.getSchemeSpecificPart() : null;
            // drop the query part, e.g. "?body=..."
            List<String> parts = StringsKt.split(schemeSpecificPart == null ? "" : schemeSpecificPart,
                    new String[]{"?"}, false, 0);
            logger().debug("  -> data: " + parts);
            String first = CollectionsKt.getOrNull(parts, 0);
            String number = PhoneFormatter.format(first != null ? first : "");
            logger().debug("  -> number: " + number);
            Bundle bundle = new Bundle();
            bundle.putString("number", number);
            logger().debug("  -> navigate to new chat");
            getNavController().navigate(R.id.new_chat_dest, bundle);
        } else {
            // Any action other than ACTION_SENDTO leaves navigation untouched.
            logger().debug("  -> default action");
        }
    }

    private void requestPermissions(PermissionType type, String[] permissions) {
        logger().debug("request permissions(" + type + "): "
                + ArraysKt.joinToString(permissions, ", ", "", "", -1, "...", null));
        // The type is recorded before the disabled check, so permissionType changes even when no
        // launch follows.
        permissionType = type;
        if (permissionsPromptDisabled) {
            logger().debug("  x: disabled");
            return;
        }
        // The launch time is stamped just before launching, so the callback's age measures how
        // long the request took to be answered.
        permissionsLaunchTime = System.currentTimeMillis();
        permissionsLauncher.launch(permissions);
    }

    private void launchSmsRoleRequest() {
        logger().debug("launch sms role request");
        Intent roleIntent = SmsRoleManager.INSTANCE.createRoleIntent(this);
        // A null role intent means no request is made; this is only logged.
        if (roleIntent == null) {
            logger().debug("  -> null");
        } else {
            smsRoleLauncher.launch(roleIntent);
        }
    }

    /**
     * An empty message hides the panel. A shown message with null or no actions gets the close
     * button; otherwise each action takes the next action button, and at most two fit. The buttons
     * of an earlier message are hidden first.
     */
    private void showMessage(String message, List<MessageAction> actions) {
        // For example, [DisableContacts, Permissions] gives the first button "cancel", which turns
        // off the contacts check, and the second "settings", which opens app settings. A third
        // action would throw at index 2.
        boolean isShow = message.length() > 0;
        binding.messagePanel.setVisibility(PhoneFormatter.toVisibility(isShow));
        if (isShow) {
            binding.messageText.setText(message);
            binding.firstActionButton.setVisibility(View.GONE);
            binding.secondActionButton.setVisibility(View.GONE);
            binding.closeButton.setVisibility(View.GONE);
            if (actions == null || actions.isEmpty()) {
                binding.closeButton.setVisibility(View.VISIBLE);
                return;
            }
            int index = 0;
            for (MessageAction action : actions) {
                TextView button;
                switch (index) {
                    case 0:
                        button = binding.firstActionButton;
                        break;
                    case 1:
                        button = binding.secondActionButton;
                        break;
                    default:
                        // The throw keyword only tells the compiler this branch ends, so button
                        // counts as assigned. sneakyThrow itself raises the checked Exception.
                        throw sneakyThrow(new Exception("Action index too much [" + index + "]"));
                }
                button.setVisibility(View.VISIBLE);
                // Every listener hides the panel after its action.
                switch (action) {
                    case DisableContacts:
                        button.setText(getString(R.string.cancel));
                        button.setOnClickListener(view -> {
                            prefs().setContactsCheckDisabled(true);
                            binding.messagePanel.setVisibility(View.GONE);
                        });
                        break;
                    case DisableDefaults:
                        button.setText(getString(R.string.cancel));
                        button.setOnClickListener(view -> {
                            prefs().setCheckSmsRoleDisabled(true);
                            binding.messagePanel.setVisibility(View.GONE);
                        });
                        break;
                    case DefaultApps:
                        button.setText(getString(R.string.button_default_apps));
                        button.setOnClickListener(view -> {
                            launchSmsRoleRequest();
                            binding.messagePanel.setVisibility(View.GONE);
                        });
                        break;
                    case Permissions:
                        button.setText(getString(R.string.button_settings));
                        button.setOnClickListener(view -> {
                            SettingsNavigator.Companion.openAppSettings(this, getPackageName());
                            binding.messagePanel.setVisibility(View.GONE);
                        });
                        break;
                    default:
                        // Reached by no constant of the four-value enum.
                        throw new NoWhenBranchMatchedException();
                }
                index++;
            }
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the given Throwable is thrown as it
        // is.
        throw (T) thrown;
    }

    /**
     * Actions that showMessage turns into panel buttons.
     */
    public enum MessageAction {
        Permissions,
        DisableContacts,
        DefaultApps,
        DisableDefaults
    }

    /**
     * Tells the permissions callback which request it is answering.
     */
    public enum PermissionType {
        None,
        SMS,
        Contacts
    }
}
