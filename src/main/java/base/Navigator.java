/*
 * Wraps a NavController so fragments can move between destinations without stacking duplicate
 * back-stack entries.
 */
package base;

import androidx.navigation.NavController;

/** Moves a fragment's nav host to a destination or back. */
public final class Navigator {
    private final NavController navController;

    Navigator(NavController navController) {
        this.navController = navController;
    }

    /** Returns to the destination where the back stack holds it, else goes to it. */
    public void navigateTo(int destinationId) {
        // Example: with back stack A, B, C, navigateTo(A) pops B and C, while navigateTo(D) pushes
        // D on top.
        if (!navController.popBackStack(destinationId, false)) navController.navigate(destinationId);
    }

    /** Pops one destination; false where there was none. */
    public boolean back() {
        return navController.popBackStack();
    }
}
