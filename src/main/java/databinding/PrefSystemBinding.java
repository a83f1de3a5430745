/*
 * Binds the system settings layout: a permissions status, the SMS role row with its toggle, text
 * and request button, the SMS permission icon and text, a contacts row and an option toggle. Each
 * view is found by id once at inflation. The toggles are CompoundButtons, and the rows and the
 * icon are TextViews, so callers set their state and text directly.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/pref_system. */
public final class PrefSystemBinding {
    private final View root;
    public final TextView permissionsStatus;
    public final TextView smsRoleRow;
    public final CompoundButton smsToggle;
    public final TextView smsRoleText;
    public final Button smsRoleButton;
    public final TextView smsPermissionIcon;
    public final TextView smsPermissionText;
    public final TextView contactsRow;
    public final CompoundButton optionToggle;

    private PrefSystemBinding(View root) {
        this.root = root;
        permissionsStatus = root.findViewById(R.id.permissions_status);
        smsRoleRow = root.findViewById(R.id.sms_role_row);
        smsToggle = root.findViewById(R.id.sms_toggle);
        smsRoleText = root.findViewById(R.id.sms_role_text);
        smsRoleButton = root.findViewById(R.id.sms_role_button);
        smsPermissionIcon = root.findViewById(R.id.sms_permission_icon);
        smsPermissionText = root.findViewById(R.id.sms_permission_text);
        contactsRow = root.findViewById(R.id.contacts_row);
        optionToggle = root.findViewById(R.id.option_toggle);
    }

    public View getRoot() {
        return root;
    }

    public static PrefSystemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PrefSystemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // LayoutInflater returns the parent when attach is true, so getRoot is then the parent and
        // the ids are found within it.
        return new PrefSystemBinding(inflater.inflate(R.layout.pref_system, parent, attach));
    }
}
