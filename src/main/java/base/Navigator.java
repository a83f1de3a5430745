package base;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

/** Moves a fragment's host between the screens of its nav graph. */
public final class Navigator {
    private final Fragment fragment;

    Navigator(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Leaves the fragment's screen for the one below it on the back stack. */
    public boolean back() {
        return NavHostFragment.findNavController(fragment).popBackStack();
    }
}
