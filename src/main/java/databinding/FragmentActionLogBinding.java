/*
 * Binds the action-log fragment's layout to its one RecyclerView, found by id once at inflation.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/fragment_action_log. */
public final class FragmentActionLogBinding {
    private final View root;
    public final RecyclerView recyclerView;

    private FragmentActionLogBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentActionLogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // Only this form exists, so a fragment passes its container with false and leaves the
        // attaching to the fragment manager.
        return new FragmentActionLogBinding(inflater.inflate(R.layout.fragment_action_log, parent, attach));
    }
}
