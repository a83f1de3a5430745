/*
 * Shows whether the app's permissions and SMS role are granted, and links each row to where they
 * can be granted. onCreateView wires rows to this app's page in system settings or to the
 * inherited permission and role requests, and binds two toggles directly to settings. onResume
 * runs after onCreateView and again on each return to the screen, for example after granting in
 * system settings. There, when shouldCheckPermissions() allows it, it rechecks each permission and
 * the role and repaints the icons and texts.
 */
package ru.ixsarix.wearmsg.ui.pref;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.BaseFragment;

import databinding.PrefSystemBinding;

import helper.ContactsHelper;
import helper.SmsRoleManager;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.sms.SmsRepository;

import permission.PermissionSets;

import util.PhoneFormatter;
import util.SettingsNavigator;

/**
 * System preferences screen: permissions and SMS role.
 */
public final class PrefSystemFragment extends BaseFragment {
    private PrefSystemBinding binding;
    /**
     * Both helpers are taken from AppContainer.config when the fragment is constructed and are
     * only queried in onResume.
     */
    private final SmsRepository smsRepo = AppContainer.config.getSmsRepository();
    private final ContactsHelper contactsHelper = AppContainer.config.getContactsHelper();

    public PrefSystemFragment() {
        super("Pref.System");
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("resume");
        // update app permissions status
        if (shouldCheckPermissions()) {
            logInfo("check permissions");
            String[] required = PermissionSets.INSTANCE.required();
            boolean allGranted = true;
            // Each permission is checked and logged; &= does not stop at the first missing one. An
            // empty list leaves allGranted true.
            for (String req : required) {
                boolean isGranted = context().checkSelfPermission(req) == PackageManager.PERMISSION_GRANTED;
                logInfo("  " + req + ": " + isGranted);
                allGranted &= isGranted;
            }
            logInfo("  all granted: " + allGranted);
            // Every status row below follows this pattern: a granted or missing icon at the start,
            // ic_end at the end, nothing above or below.
            binding.permissionsStatus.setCompoundDrawablesWithIntrinsicBounds(
                    allGranted ? R.drawable.ic_granted : R.drawable.ic_missing,
                    0,
                    R.drawable.ic_end,
                    0
            );
            binding.permissionsStatus.setText(getText(allGranted ?
                    R.string.allPermissionsGranted :
                    R.string.allPermissionsMissing));
            // sms role status
            boolean granted = SmsRoleManager.INSTANCE.isGranted(context());
            logInfo("sms role granted: " + granted);
            binding.smsRoleRow.setCompoundDrawablesWithIntrinsicBounds(
                    granted ? R.drawable.ic_granted : R.drawable.ic_missing,
                    0,
                    R.drawable.ic_end,
                    0
            );
            // The SMS toggle is shown only while the SMS role is missing.
            binding.smsToggle.setVisibility(PhoneFormatter.toVisibility(!granted));
            binding.smsRoleText.setText(getString(granted ?
                    R.string.smsRoleGranted :
                    R.string.smsRoleMissing));
            // sms permission status
            granted = smsRepo.hasSmsPermissions();
            // granted is reused for each check, so each block must read it before the next
            // assignment overwrites it.
            binding.smsPermissionIcon.setCompoundDrawablesWithIntrinsicBounds(
                    granted ? R.drawable.ic_granted : R.drawable.ic_missing,
                    0,
                    R.drawable.ic_end,
                    0
            );
            binding.smsPermissionText.setText(getString(granted ?
                    R.string.smsPermissionGranted :
                    R.string.smsPermissionMissing));
            // contacts permission status
            granted = contactsHelper.hasPermissions();
            logInfo("contacts permissions granted: " + granted);
            binding.contactsRow.setText(getString(granted ?
                    R.string.contactsGranted :
                    R.string.contactsMissing));
            binding.contactsRow.setCompoundDrawablesWithIntrinsicBounds(
                    granted ? R.drawable.ic_granted : R.drawable.ic_missing,
                    0,
                    R.drawable.ic_end,
                    0
            );
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logger().debug("create view");
        binding = PrefSystemBinding.inflate(inflater, container, false);
        toolbarHost().actionBar().setTitle(getString(R.string.screenTitleSystem));
        // app
        binding.permissionsStatus.setOnClickListener(v ->
                SettingsNavigator.Companion.openAppSettings(context(), context().getPackageName())
        );
        // sms role
        binding.smsRoleRow.setOnClickListener(v ->
                requestSmsPermissions()
        );
        // The stored value is set before the listener is attached, so loading it does not write it
        // back; the same order holds for the option toggle.
        binding.smsToggle.setChecked(settings().isSmsToggle());
        binding.smsToggle.setOnCheckedChangeListener((button, isChecked) ->
                settings().setSmsToggle(isChecked)
        );
        // The role row requests SMS permissions, while this button requests the SMS role itself;
        // both methods are inherited.
        binding.smsRoleButton.setOnClickListener(v ->
                requestSmsRole()
        );
        // contacts
        binding.contactsRow.setOnClickListener(v ->
                SettingsNavigator.Companion.openAppSettings(context(), context().getPackageName())
        );
        // option
        binding.optionToggle.setChecked(settings().isOption());
        binding.optionToggle.setOnCheckedChangeListener((button, isChecked) ->
                settings().setOption(isChecked)
        );
        return binding.getRoot();
    }
}
