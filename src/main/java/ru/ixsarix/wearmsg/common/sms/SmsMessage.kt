/*
 * An immutable copy of one provider row. Equality covers every field, so a change to any column,
 * such as the read flag, makes an unequal copy, which SmsRepository counts as changed.
 */
package ru.ixsarix.wearmsg.common.sms

import java.util.Date

/** One SMS of the system provider. */
data class SmsMessage(
    val id: Long,
    val threadId: Int = 0,
    val direction: MessageDirection,
    val isMms: Boolean = false,
    val date: Date,
    val dateSent: Date,
    val address: String,
    val body: String,
    @get:JvmName("isRead") val read: Boolean = true,
) {
    enum class MessageDirection { Inbox, Outbox }

    /** The message's age in milliseconds. */
    val timestamp: Long
        get() = System.currentTimeMillis() - date.time
}
