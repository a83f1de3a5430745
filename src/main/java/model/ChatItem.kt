/*
 * Mutable state of one chat list entry: the thread id, latest message and both counts are vars
 * updated in place, while the address and contact are fixed at construction.
 */
package model

import ru.ixsarix.wearmsg.common.sms.SmsMessage

/** One chat: a thread's address, its latest message, counts and the contact, if known. */
class ChatItem(
    var threadId: Int,
    val address: String,
    var lastSms: SmsMessage?,
    var count: Int,
    var unreadCount: Int,
    val contact: Contact?,
) {
    /** The contact's name, or the address. */
    val displayName: String
        get() = contact?.name ?: address

    /**
     * Leaves out the latest message and the contact.
     */
    override fun toString(): String = "ChatItem(thread=$threadId, $address, count=$count, unread=$unreadCount)"
}
