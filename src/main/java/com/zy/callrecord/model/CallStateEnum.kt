/*
 * Sorts a call into one of four kinds from its CallLog type and duration, and gives each kind a
 * label for display.
 */
package com.zy.callrecord.model

import android.provider.CallLog

/**
 * The kind of a call as the lists show it: in or out, answered or not.
 */
enum class CallStateEnum(val value: String) {
    /**
     * value is the label text shown for each kind.
     */
    InUnpick("呼入未接"), InPick("呼入已接"), OutUnpick("呼出未接"), OutPick("呼出已接");

    companion object {
        /**
         * From a CallLog type (2 is outgoing, every other type is incoming) and the duration: a call
         * with no duration was not answered. Type 0 (no call at all) gives null.
         */
        @JvmStatic
        fun of(type: Int?, duration: Long?): CallStateEnum? {
            // A null duration counts as 0, which means not picked. For example, a duration of 12
            // gives true.
            val picked = (duration ?: 0) > 0
            return when (type) {
                // Both null and 0 mean there is no call to sort.
                null, 0 -> null
                // Example: type 2 with duration 0 gives OutUnpick.
                CallLog.Calls.OUTGOING_TYPE -> if (picked) OutPick else OutUnpick
                else -> if (picked) InPick else InUnpick
            }
        }
    }
}
