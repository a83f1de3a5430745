/*
 * Binds the SMS settings layout: an SMS switch, rows with summary texts for the white list, quick
 * answers and quick phrases, a status text, and a switch for notifications. Every view is found by
 * id once at inflation. The switches are typed as CompoundButton, so any checkable widget in the
 * layout works with setChecked and setOnCheckedChangeListener. The rows are plain Views whose
 * clicks the caller handles.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/pref_sms. */
public final class PrefSmsBinding {
    private final View root;
    public final CompoundButton smsSwitch;
    public final View whiteListRow;
    public final TextView whiteListText;
    public final TextView wearTrackerStatus;
    public final View quickAnswersRow;
    public final TextView quickAnswersText;
    public final View quickPhrasesRow;
    public final TextView quickPhrasesText;
    public final CompoundButton disableNotificationsSwitch;

    private PrefSmsBinding(View root) {
        this.root = root;
        smsSwitch = root.findViewById(R.id.sms_switch);
        whiteListRow = root.findViewById(R.id.white_list_row);
        whiteListText = root.findViewById(R.id.white_list_text);
        wearTrackerStatus = root.findViewById(R.id.wear_tracker_status);
        quickAnswersRow = root.findViewById(R.id.quick_answers_row);
        quickAnswersText = root.findViewById(R.id.quick_answers_text);
        quickPhrasesRow = root.findViewById(R.id.quick_phrases_row);
        quickPhrasesText = root.findViewById(R.id.quick_phrases_text);
        disableNotificationsSwitch = root.findViewById(R.id.disable_notifications_switch);
    }

    public View getRoot() {
        return root;
    }

    public static PrefSmsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PrefSmsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // With attach true, getRoot returns the parent, since that is what LayoutInflater gives
        // back then.
        return new PrefSmsBinding(inflater.inflate(R.layout.pref_sms, parent, attach));
    }
}
