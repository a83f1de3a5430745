/*
 * Each call builds a new array; required joins both groups, SMS permissions first, into four
 * entries. Java reaches it through INSTANCE.
 */
package permission

import android.Manifest

/** The runtime permissions the app asks for. */
object PermissionSets {
    fun smsPermissions(): Array<String> =
        arrayOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)

    fun contactsPermissions(): Array<String> = arrayOf(Manifest.permission.READ_CONTACTS)

    fun required(): Array<String> = smsPermissions() + contactsPermissions()
}
