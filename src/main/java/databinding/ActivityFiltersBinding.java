/*
 * Binds the filters activity's layout: its toolbar and the fragment container, each found by id
 * once at inflation.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/activity_filters. */
public final class ActivityFiltersBinding {
    private final View root;
    public final FragmentContainerView fragmentContainer;
    public final Toolbar toolbar;

    private ActivityFiltersBinding(View root) {
        this.root = root;
        fragmentContainer = root.findViewById(R.id.fragment_container);
        toolbar = root.findViewById(R.id.toolbar);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityFiltersBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not applied; the caller attaches
        // getRoot() itself.
        return new ActivityFiltersBinding(inflater.inflate(R.layout.activity_filters, null, false));
    }
}
