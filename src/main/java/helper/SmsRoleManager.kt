/*
 * Both calls ask RoleManager, so they need API 29 or later; a missing service gives false or null.
 */
package helper

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent

/** The system's SMS role: whether the app holds it, and the request to get it. */
object SmsRoleManager {
    fun isGranted(context: Context): Boolean {
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
        // isRoleHeld is asked only where the role is available on the device.
        return roleManager.isRoleAvailable(RoleManager.ROLE_SMS) && roleManager.isRoleHeld(RoleManager.ROLE_SMS)
    }

    /** The role request, or null where the role is unavailable. */
    fun createRoleIntent(context: Context): Intent? {
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) return null
        // BaseFragment.requestSmsRole launches this intent through its result launcher.
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
    }
}
