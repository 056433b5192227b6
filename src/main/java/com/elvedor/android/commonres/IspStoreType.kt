/*
 * Lists the store item kinds and converts each to and from the string code the API uses. Parsing
 * compares against apiParam, so a code changed there changes parsing as well.
 */
package com.elvedor.android.commonres

enum class IspStoreType {
    AVATAR_BOX,
    CHAT_BUBBLE,
    CARD_SKIN,
    RP_SKIN,
    COLORFUL_NICK;

    fun apiParam(): String {
        return when (this) {
            AVATAR_BOX -> "1"
            CHAT_BUBBLE -> "2"
            CARD_SKIN -> "3"
            RP_SKIN -> "4"
            COLORFUL_NICK -> "6"
        }
    }

    companion object {
        /**
         * Returns null for a null input or any code not listed; no kind uses "5", so "5" also
         * gives null.
         */
        @JvmStatic
        fun parseApiTypeToIspStoreType(type: String?): IspStoreType? {
            if (type == null) {
                return null
            }

            return if (type == AVATAR_BOX.apiParam()) {
                AVATAR_BOX
            } else if (type == CHAT_BUBBLE.apiParam()) {
                CHAT_BUBBLE
            } else if (type == CARD_SKIN.apiParam()) {
                CARD_SKIN
            } else if (type == RP_SKIN.apiParam()) {
                RP_SKIN
            } else if (type == COLORFUL_NICK.apiParam()) {
                COLORFUL_NICK
            } else {
                null
            }
        }
    }
}
