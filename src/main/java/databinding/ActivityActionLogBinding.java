/*
 * Binds the action-log activity's layout: its toolbar and the container that holds the nav host
 * fragment, each found by id once when the layout is inflated.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/activity_action_log. */
public final class ActivityActionLogBinding {
    private final View root;
    public final FragmentContainerView navHostFragment;
    public final Toolbar toolbar;

    private ActivityActionLogBinding(View root) {
        this.root = root;
        navHostFragment = root.findViewById(R.id.nav_host_fragment);
        toolbar = root.findViewById(R.id.toolbar);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityActionLogBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached; the caller attaches getRoot() itself.
        return new ActivityActionLogBinding(inflater.inflate(R.layout.activity_action_log, null, false));
    }
}
