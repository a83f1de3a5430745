/*
 * Binds the all-filters fragment's layout to its RecyclerView, found by id once at inflation.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/fragment_all_filters. */
public final class FragmentAllFiltersBinding {
    private final View root;
    public final RecyclerView recyclerView;

    private FragmentAllFiltersBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentAllFiltersBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the root's layout_ attributes are not
        // applied.
        return new FragmentAllFiltersBinding(inflater.inflate(R.layout.fragment_all_filters, null, false));
    }
}
