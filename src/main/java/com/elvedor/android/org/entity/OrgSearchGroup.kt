/*
 * One group search result: hx_group_id, name, description, avatar, a peoples count and an integer
 * in_group flag.
 */
package com.elvedor.android.org.entity

data class OrgSearchGroup(var hx_group_id: String?,
                          var groupname: String?,
                          var description: String?,
                          var avatar_group: String?,
                          var peoples: Int?,
                          var in_group: Int?)
