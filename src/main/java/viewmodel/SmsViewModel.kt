/*
 * Connects the SMS screens to the repository, contacts helper, filter store and action log that
 * AppContainer provides. Lifecycle hooks start reads and permission checks, and each finished read
 * or contacts reload sets refreshState so that the screen rebuilds its chats. The message LiveData
 * objects come straight from the repository. The contacts, the permission flags and the selected
 * chat are kept here. performAction runs every stored filter over the selected thread's messages:
 * matches tests the conditions, and perform carries out each action and writes every success to
 * the action log.
 */
package viewmodel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import helper.SmsRoleManager
import model.ChatItem
import model.Contact
import model.Filter
import ru.ixsarix.wearmsg.R
import ru.ixsarix.wearmsg.common.ActionLog
import ru.ixsarix.wearmsg.common.AppContainer
import ru.ixsarix.wearmsg.common.sms.SmsMessage
import kotlin.time.Duration

/**
 * The SMS screens' shared state: the messages and contacts (read through SmsRepository and
 * ContactsHelper), the chosen chat, the screen title and the permission states.
 */
class SmsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppContainer.config.smsRepository
    private val contactsHelper = AppContainer.config.contactsHelper

    /**
     * Stays null until the screen picks a chat, and markAllRead returns early while it is null.
     */
    val selectedChat = MutableLiveData<ChatItem?>()

    /** The screen's title, shown as the action bar's subtitle. */
    val title = MutableLiveData("")

    /** All messages, in id order; follows the provider. */
    val allSms: LiveData<List<SmsMessage>> get() = repository.messages

    /** The messages new or changed at the last read. */
    val smsList: LiveData<List<SmsMessage>> get() = repository.updates

    /** True once a read after a grant is done; the screen resets it to null. */
    val refreshState = MutableLiveData<Boolean?>()
    /**
     * Only refreshContacts fills this list, and updateState reads it, so a list that is unset or
     * empty keeps contactsGranted false.
     */
    val contacts = MutableLiveData<List<Contact>>()
    val contactsGranted = MutableLiveData<Boolean>()
    val contactsRequest = MutableLiveData<Boolean>()
    /**
     * Set from a fresh permission check on every resume, and set again by grantSmsAccess.
     */
    val smsGranted = MutableLiveData<Boolean>()

    /** How long a message sent without the SMS role shows progress; null for the default. */
    val pendingDelay: Duration? = null

    fun hasSmsPermissions(): Boolean = repository.hasSmsPermissions()

    fun hasContactsPermissions(): Boolean = contactsHelper.hasPermissions()

    fun isSmsRoleGranted(): Boolean = SmsRoleManager.isGranted(getApplication())

    /**
     * Starts the first read; without the SMS permissions the repository's message list stays
     * empty, as its test checks.
     */
    fun onCreated() {
        repository.refresh()
    }

    /**
     * Checked on every resume because the permission may have been granted or revoked in system
     * settings while the activity was paused.
     */
    fun onResumed() {
        smsGranted.value = hasSmsPermissions()
    }

    fun onDestroyed() {
        Log.d(TAG, "activity destroyed")
    }

    /** The SMS permissions were granted: read the messages. */
    fun onSmsGranted() {
        repository.refresh()
        // Set after the read. The read finishes synchronously (the repository test reads the
        // messages right after refresh), so observers that react to true already see the new
        // lists.
        refreshState.value = true
    }

    /** The SMS role was granted or taken back. */
    fun grantSmsAccess(granted: Boolean) {
        // A revoked role only clears the flag; the messages already read stay in the repository's
        // lists.
        smsGranted.value = granted
        if (granted) onSmsGranted()
    }

    fun refreshContacts() {
        // With contacts turned off, neither the list nor refreshState changes.
        if (!contactsHelper.isEnabled()) return
        contactsHelper.reload("viewModel")
        // getAll runs after reload, so the list holds exactly what that reload found.
        contacts.value = contactsHelper.getAll()
        // the chats are built anew with the contacts' names
        refreshState.value = true
    }

    /** Contacts count as granted with the permission and a loaded list. */
    fun updateState() {
        // Example: the permission is granted but refreshContacts never ran, so contacts is null
        // and the result is false; an empty list also gives false.
        contactsGranted.value = hasContactsPermissions() && !contacts.value.isNullOrEmpty()
    }

    /** Marks the chosen chat's unread messages read. */
    fun markAllRead(context: Context) {
        val chat = selectedChat.value ?: return
        // Only this thread's messages that are still unread are passed on, so a chat that is
        // already read makes no repository call.
        val unread = allSms.value.orEmpty().filter { it.threadId == chat.threadId && !it.read }
        Log.d(TAG, "mark read: ${unread.size}")
        if (unread.isNotEmpty()) repository.markRead(unread)
    }

    /**
     * Applies the stored filters to the chat's messages: a filter whose conditions all match a
     * message runs its actions on it, and each action done goes into the action log.
     */
    fun performAction(context: Context, chat: ChatItem) {
        // Filtered once before the loops; with nothing loaded, orEmpty gives an empty list and no
        // action runs.
        val messages = allSms.value.orEmpty().filter { it.threadId == chat.threadId }
        Log.d(TAG, "perform action on $chat: ${messages.size} messages")
        // Filters run in stored order, and each one visits the chat's messages in id order, so one
        // message can be acted on by several filters.
        for (filter in AppContainer.INSTANCE.filterStore.filters) {
            for (sms in messages) {
                // An empty condition list makes all() true; the filter editor refuses to save a
                // filter without conditions, as its test shows.
                if (filter.conditions.all { matches(it, sms) }) {
                    for (action in filter.actions) perform(context, chat, action, sms, filter.name)
                }
            }
        }
    }

    /**
     * Example: a Sender condition "+700" matches an address such as "+7001234" by substring. Text
     * ignores case, so "CODE" matches a body containing "code". ShortNumber ignores the
     * condition's value.
     */
    private fun matches(condition: Filter.Condition, sms: SmsMessage): Boolean = when (condition.type) {
        Filter.Condition.Type.Sender -> sms.address.contains(condition.value)
        // Example: "900" has 3 characters and no plus, so it counts as short; "+900" never does,
        // and a 7-character number without a plus is too long.
        Filter.Condition.Type.ShortNumber -> !sms.address.startsWith("+") && sms.address.length <= SHORT_NUMBER
        Filter.Condition.Type.Text -> sms.body.contains(condition.value, ignoreCase = true)
        Filter.Condition.Type.Unknown -> false
    }

    /**
     * Each branch yields whether something was actually done, and only a true result writes a log
     * entry.
     */
    private fun perform(context: Context, chat: ChatItem, action: Filter.Action, sms: SmsMessage, note: String) {
        val done = when (action.type) {
            // action.value is the position chosen among the delete options; any value other than
            // DELETE_CHAT deletes only this message by its id.
            Filter.Action.Type.Delete -> if (action.value == DELETE_CHAT) repository.deleteThread(sms.threadId)
                else repository.deleteMessage(sms.id)
            Filter.Action.Type.Forward -> forward(context, chat, sms)
            // A message that is already read gives false without calling the repository, so it
            // leaves no log entry.
            Filter.Action.Type.MarkRead -> !sms.read && repository.markRead(listOf(sms))
            Filter.Action.Type.Unknown -> false
        }
        Log.d(TAG, "  ${action.type} ${sms.id} -> $done")
        if (!done) return
        // Unknown never gets this far because it yields false, so the else branch covers only
        // MarkRead.
        val operation = when (action.type) {
            Filter.Action.Type.Delete -> ActionLog.Operation.Delete
            Filter.Action.Type.Forward -> ActionLog.Operation.Forward
            else -> ActionLog.Operation.MarkRead
        }
        // The log note joins the filter's name and the message body; for example, a filter named
        // Bank logs "Bank: " followed by the text.
        AppContainer.config.actionLog.add(operation, sms.address, "$note: ${sms.body}")
    }

    /** Shows the message as a notification (a paired watch shows the phone's notifications). */
    private fun forward(context: Context, chat: ChatItem, sms: SmsMessage): Boolean {
        val notifications = AppContainer.config.notifications()
        // Runs on every forward; the platform accepts an existing channel id again, so repeated
        // forwards share one channel.
        notifications.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.chat_action),
            NotificationManager.IMPORTANCE_DEFAULT))
        // The message id doubles as the notification id, so forwarding the same message again
        // replaces its notification instead of adding a second one.
        notifications.notify(sms.id.toInt(), NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat_action)
            .setContentTitle(chat.displayName)
            .setContentText(sms.body)
            .build())
        return true
    }

    private companion object {
        const val TAG = "SmsViewModel"
        const val CHANNEL = "forward"
        /** A short number has at most this many characters. */
        const val SHORT_NUMBER = 6
        /** The deleteValues position that deletes the whole chat. */
        const val DELETE_CHAT = 1
    }
}
