/*
 * Holds a group's join settings as nullable values: integer is_ flags, each paired with the data
 * it governs, such as the question list, cipher and money strings.
 */
package com.elvedor.android.org.entity

data class OrgLookGroupJoinWayEntity(var group_id: Int?,
                                     var is_check: Int?,
                                     var is_verify: Int?,
                                     var is_question: Int?,
                                     var question: MutableList<String>?,
                                     var is_cipher: Int?,
                                     var cipher: String?,
                                     var is_money: Int?,
                                     var money: String?)
