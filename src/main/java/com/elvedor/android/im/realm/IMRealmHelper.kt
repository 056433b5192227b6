/*
 * Opens IM database instances from one shared configuration, saves invite messages and reads them
 * back. Each call opens its own Realm and closes it through use, so the read returns detached
 * copies, not live objects.
 */
package com.elvedor.android.im.realm

import com.elvedor.android.commonres.realm.CommonResRealmModule
import com.elvedor.android.im.domain.IMInviteMessage

import io.realm.Realm
import io.realm.RealmConfiguration

import kotlin.LazyThreadSafetyMode

/**
 * realm 帮助类
 */
object IMRealmHelper {
    /**
     * SYNCHRONIZED builds the configuration only once, even on a concurrent first access. Because
     * of deleteRealmIfMigrationNeeded, a schema change deletes stored data instead of migrating
     * it.
     */
    private val imRealmConfig: RealmConfiguration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RealmConfiguration.Builder()
                .name("qmi_IM_android.realm")
                .schemaVersion(1L)
                .deleteRealmIfMigrationNeeded()
                .modules(CommonResRealmModule(), IMRealmModule())
                .build()
    }

    /**
     * Each call returns an instance that the caller must close.
     */
    @JvmStatic
    fun getIMRealmInstance(): Realm = Realm.getInstance(imRealmConfig)



    /**
     * 保存 IMInviteMessage
     */
    @JvmStatic
    fun saveIMInviteMessage(inviteMessage: IMInviteMessage) {
        getIMRealmInstance().use {
            it.executeTransaction {
                it.copyToRealm(inviteMessage)
            }
        }
    }

    /**
     * 获取 所有 邀请信息
     */
    @JvmStatic
    fun queryAllInviteMessage(): List<IMInviteMessage> {
        getIMRealmInstance().use {
            // The results are sorted by ascending time.
            val res = it.where(IMInviteMessage::class.java).findAll().sort("time")
            val list = ArrayList<IMInviteMessage>()

            if (!res.isEmpty()) {
                res.forEach {
                    // The copies stay usable after use closes the Realm on return. Only these
                    // seven fields are copied.
                    val temp = IMInviteMessage()
                    temp.from = it.from
                    temp.time = it.time
                    temp.reason = it.reason
                    temp.status = it.status
                    temp.groupId = it.groupId
                    temp.groupName = it.groupName
                    temp.groupInviter = it.groupInviter

                    list.add(temp)
                }
            }
            return list
        }
    }
}
