/*
 * Nested group summary inside OrgGroupNotification: group id, name and avatar value.
 */
package com.elvedor.android.org.entity

data class OrgGroupNotificationGroup(
    var hx_group_id: String?,
    var groupname: String?,
    var avatar_group: String?
)
