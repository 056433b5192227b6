/*
 * Carries one notification record keyed by apply_id, with sender and receiver users, a nested
 * group summary and nullable status values.
 */
package com.elvedor.android.org.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

/**
 * Every property is nullable without a default, so each caller must pass all fourteen explicitly.
 */
data class OrgGroupNotification(
    var apply_id: String?,
    var user: CoreUserInfo?,
    var hx_group_id: String?,
    var status: Int?,
    var create_time: String?,
    var group: OrgGroupNotificationGroup?,
    var is_verify: Int?,
    var verify: String?,
    var is_question: Int?,
    var question: Map<String, String>?,
    var reason: String?,
    var is_owner: Int?,
    var is_admin: Int?,
    var receiver: CoreUserInfo?
)
