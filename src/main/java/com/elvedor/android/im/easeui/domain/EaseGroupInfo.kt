/*
 * Realm record of a group, keyed by its group id, holding its name and avatar.
 */
package com.elvedor.android.im.easeui.domain

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EaseGroupInfo : RealmObject() {

    @PrimaryKey
    var hx_group_id: String = ""

    /**
     * 群头像
     */
    var avatar_group: String? = null

    var groupname: String? = null
}
