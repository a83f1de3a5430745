package base;

import androidx.navigation.NavController;

/** Moves a fragment's nav host to a destination or back. */
public final class Navigator {
    private final NavController navController;

    Navigator(NavController navController) {
        this.navController = navController;
    }

    public void navigateTo(int destinationId) {
        navController.navigate(destinationId);
    }

    /** Pops one destination; false where there was none. */
    public boolean back() {
        return navController.popBackStack();
    }
}
