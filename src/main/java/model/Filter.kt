/*
 * A filter holds a user-given name with lists of conditions and actions. Condition and Action are
 * small value types whose type codes double as indexes into string-array resources: fromCode maps
 * stored codes back to types, and the describe helpers turn a condition or action into display
 * text by reading those arrays. Condition keys join code and value, e.g. Sender with "900" is
 * "1:900", while Action keys are the code alone, so a filter holds one action per type. All three
 * are data classes, so equality and hashing follow content, mutable lists included, and a filter
 * must not be changed while it is a key in a hash-based collection.
 */
package model

import android.content.Context
import ru.ixsarix.wearmsg.R

/**
 * A message filter: when its conditions match a message, its actions run on it. The name is the
 * user's note. Filters compare by value, so a stored filter is found by an equal copy.
 */
data class Filter(
    val name: String,
    val conditions: MutableList<Condition>,
    val actions: MutableList<Action>,
) {
    /** Copies the lists, so the filter does not share them with the screen that built it. */
    constructor(conditions: List<Condition>, actions: List<Action>, name: String) :
            this(name, conditions.toMutableList(), actions.toMutableList())

    /** What a message is checked for; the value is the text the check looks for. */
    data class Condition(val type: Type, val value: String) {
        /** One condition per type and value in a filter. */
        val key: String
            get() = "${type.code}:$value"

        /** The code is the position in R.array.conditionTypes. */
        enum class Type(val code: Int) {
            /**
             * Unknown covers any code no other entry has, so stored codes that are out of range
             * still load.
             */
            Unknown(0),
            /** The sender's number contains the value. */
            Sender(1),
            /** The sender is a short number; there is no value. */
            ShortNumber(2),
            /** The message text contains the value. */
            Text(3);

            companion object {
                /**
                 * Example: a code of 2 gives ShortNumber, while 7 or -1 match nothing and give
                 * Unknown.
                 */
                fun fromCode(code: Int): Type = entries.firstOrNull { it.code == code } ?: Unknown
            }
        }

        companion object {
            /** The type's name, then the value where there is one. */
            fun describe(context: Context, condition: Condition): String {
                // The code indexes the array directly, so the array must list the types in code
                // order: Text, code 3, reads the fourth entry.
                val type = context.resources.getStringArray(R.array.conditionTypes)[condition.type.code]
                // Example: a Text condition with value "sale" gives the type name, a colon and
                // "sale"; a ShortNumber condition with an empty value gives the type name alone.
                return if (condition.value.isEmpty()) type else "$type: ${condition.value}"
            }
        }
    }

    /** What is done with a matching message; the value is a position in the type's value list. */
    data class Action(val type: Type, val value: Int) {
        /** One action per type in a filter. */
        val key: Int
            get() = type.code

        /** The code is the position in R.array.actionTypes. */
        enum class Type(val code: Int) {
            Unknown(0),
            /** Values: R.array.deleteValues. */
            Delete(1),
            /** Values: R.array.forwardValues. */
            Forward(2),
            /** Values: R.array.defaultValues. */
            MarkRead(3);

            companion object {
                fun fromCode(code: Int): Type = entries.firstOrNull { it.code == code } ?: Unknown
            }
        }

        companion object {
            /** The type's name and the chosen value's name. */
            fun describe(context: Context, action: Action): String {
                val resources = context.resources
                // MarkRead and Unknown both fall to the default list, so a type that needs its own
                // values must get a branch here.
                val values = when (action.type) {
                    Type.Delete -> R.array.deleteValues
                    Type.Forward -> R.array.forwardValues
                    else -> R.array.defaultValues
                }
                // As with conditions, R.array.actionTypes must list the types in code order.
                val type = resources.getStringArray(R.array.actionTypes)[action.type.code]
                // getOrElse turns a value past the end of the list into empty text, e.g. value 5
                // of a three-entry list gives the type name followed by ": " and nothing.
                return "$type: ${resources.getStringArray(values).getOrElse(action.value) { "" }}"
            }
        }
    }
}
