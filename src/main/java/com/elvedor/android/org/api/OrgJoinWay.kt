/*
 * Models the ways a user can be admitted to a group as a serializable sealed hierarchy. Each
 * variant turns its on/off flag into a "1" or "0" string under its own key, plus any extra value,
 * to form request parameters.
 */
package com.elvedor.android.org.api

import java.io.Serializable

sealed class OrgJoinWay : Serializable {

    /**
     * Returns plain string pairs. For example, Directly(true) gives is_check=1.
     */
    abstract fun apiParameters(): Map<String, String>

    class Directly(val isChecked: Boolean) : OrgJoinWay() {
        override fun apiParameters(): Map<String, String> = mapOf(
                "is_check" to if (isChecked) "1" else "0"
        )
    }

    class Verify(val isChecked: Boolean) : OrgJoinWay() {
        override fun apiParameters(): Map<String, String> = mapOf(
                "is_verify" to if (isChecked) "1" else "0"
        )
    }

    class Question(val isChecked: Boolean, val question: List<String>) : OrgJoinWay() {
        /**
         * The questions are joined with τ and no spaces, so ["a","b"] becomes aτb and an empty
         * list becomes an empty string.
         */
        override fun apiParameters(): Map<String, String> = mapOf(
                "is_question" to if (isChecked) "1" else "0",
                "question" to question.joinToString("τ")
        )
    }

    class Cipher(val isChecked: Boolean, val cipher: String) : OrgJoinWay() {
        override fun apiParameters(): Map<String, String> = mapOf(
                "is_cipher" to if (isChecked) "1" else "0",
                "cipher" to cipher
        )
    }

    class Money(val isChecked: Boolean, val money: String) : OrgJoinWay() {
        override fun apiParameters(): Map<String, String> = mapOf(
                "is_money" to if (isChecked) "1" else "0",
                "money" to money
        )
    }

}
