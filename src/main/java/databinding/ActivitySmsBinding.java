/*
 * Binds the SMS activity's layout: a toolbar, the nav host container, and a message panel with its
 * text, two action buttons and a close button, all found by id once at inflation. The action
 * buttons are typed as TextView, and the panel and close button as plain View. Callers can
 * therefore set text, visibility and click listeners, but nothing button-specific.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/activity_sms. */
public final class ActivitySmsBinding {
    private final View root;
    public final Toolbar toolbar;
    public final FragmentContainerView navHostFragment;
    public final View messagePanel;
    public final TextView messageText;
    public final TextView firstActionButton;
    public final TextView secondActionButton;
    public final View closeButton;

    private ActivitySmsBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        navHostFragment = root.findViewById(R.id.nav_host_fragment);
        messagePanel = root.findViewById(R.id.message_panel);
        messageText = root.findViewById(R.id.message_text);
        firstActionButton = root.findViewById(R.id.first_action_button);
        secondActionButton = root.findViewById(R.id.second_action_button);
        closeButton = root.findViewById(R.id.close_button);
    }

    public View getRoot() {
        return root;
    }

    public static ActivitySmsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySmsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // With attach true, LayoutInflater returns the parent, and getRoot is then that parent.
        return new ActivitySmsBinding(inflater.inflate(R.layout.activity_sms, parent, attach));
    }
}
