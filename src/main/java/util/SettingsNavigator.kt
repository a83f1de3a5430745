/*
 * Starts the system app-details screen for one package: the intent carries a package: URI, and
 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity launch it.
 */
package util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens system settings screens. */
class SettingsNavigator {
    companion object {
        fun openAppSettings(context: Context, packageName: String) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
