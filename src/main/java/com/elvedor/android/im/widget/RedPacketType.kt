/*
 * Lists the three red packet kinds and maps each to its string forms. There is a message-payload
 * code, an API parameter, a string resource id and a chat display label. parseValueToRedPacketType
 * turns a payload code back into the enum.
 */
package com.elvedor.android.im.widget

import com.elvedor.android.im.R

enum class RedPacketType {
    AVG, Lucky, Member;


    companion object {


        /**
         * AVG is used when no kind has been picked.
         */
        fun defaultRedPacketType(): RedPacketType {

            return AVG
        }


        @JvmStatic
        fun parseValueToRedPacketType(value: String): RedPacketType? {
            // Matches only the payload codes from messageRedPacketType. For example, "rand" gives
            // Lucky, but the API value "2" or any unknown text gives null.
            return when (value) {
                AVG.messageRedPacketType() -> {
                    AVG
                }
                Lucky.messageRedPacketType() -> {
                    Lucky
                }
                Member.messageRedPacketType() -> {
                    Member
                }
                else -> null
            }
        }
    }


    /**
     * Keep these codes distinct, because parsing relies on each one mapping back to exactly one
     * constant.
     */
    fun messageRedPacketType(): String {
        return when (this) {
            RedPacketType.AVG -> "avg"
            RedPacketType.Lucky -> "rand"
            RedPacketType.Member -> "member"
        }
    }

    /**
     * These values are separate from the payload codes and cannot be parsed back.
     */
    fun messageRedPacketApiParam(): String {
        return when (this) {
            RedPacketType.AVG -> "1"
            RedPacketType.Lucky -> "2"
            RedPacketType.Member -> "3"
        }
    }

    /**
     * Returns a resource id, not text, so callers must resolve it through a Context.
     */
    fun redPacketTypeCNName(): Int {
        return when (this) {
            RedPacketType.AVG -> R.string.imq_rp_type_avg
            RedPacketType.Lucky -> R.string.imq_rp_type_random
            RedPacketType.Member -> R.string.imq_rp_type_member
        }
    }

    fun redPacketTypeChatName(): String {
        return when (this) {
            RedPacketType.AVG -> "普通红包"
            RedPacketType.Lucky -> "运气王红包"
            RedPacketType.Member -> "非你莫属红包"
        }
    }
}
