/*
 * Holds a group's name, code, description and share text as nullable mutable strings.
 */
package com.elvedor.android.org.entity

data class OrgGroupShareInfo(
    var groupname: String?,
    var code: String?,
    var description: String?,
    var share: String?
)
