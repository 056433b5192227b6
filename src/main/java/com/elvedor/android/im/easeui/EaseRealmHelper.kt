/*
 * Keeps a local Realm store for the chat UI: big-expression groups with their items, per-group
 * member info, group info and each user's equipped commodity settings. Every method opens its own
 * Realm through getEaseRealmInstance inside use, so the instance is closed when the method
 * returns. Writes go through a transaction, and update methods look a record up by key and either
 * change it in place or insert a new one. Query methods copy managed rows into plain objects
 * before calling back, because managed objects cannot be read once their Realm is closed.
 */
package com.elvedor.android.im.easeui

import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.realm.CommonResRealmModule
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import com.elvedor.android.im.easeui.domain.EaseGroupInfo
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo
import com.elvedor.android.im.easeui.domain.formatEaseGroupUserInfoUUID
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.Sort

/**
 * Ease Realm 数据库操作类（单例object）
 */
object EaseRealmHelper {

    // Realm 配置（懒加载线程安全）
    private val easeRealmConfig: RealmConfiguration by lazy {
        // Built once, on the first call to getEaseRealmInstance, and reused after that. The two
        // modules limit which model classes this file holds. Changing a model without raising the
        // schema version triggers the delete-on-migration rule, which drops all stored expressions
        // and user info.
        RealmConfiguration.Builder()
            .name("qmi_EaseUI_android.realm")
            .schemaVersion(12)
            .deleteRealmIfMigrationNeeded() // 需要迁移时直接删除旧库
            .modules(CommonResRealmModule(), EaseRealmModule()) // 注册公共模块+当前模块
            .build()
    }

    /**
     * 获取 EaseUI 专用 Realm 实例（单例配置）
     */
    @JvmStatic
    fun getEaseRealmInstance(): Realm = Realm.getInstance(easeRealmConfig)

    /**
     * 清空所有大表情数据库
     */
    @JvmStatic
    fun clearAllExprDatabase() {
        // Both deletions run in one transaction. If either one throws, Realm cancels the
        // transaction and neither table is cleared.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 删除所有表情分组
                it.where(EaseEmojiconGroup::class.java).findAll().deleteAllFromRealm()
                // 删除所有表情
                it.where(EaseEmojiconItem::class.java).findAll().deleteAllFromRealm()
            }
        }
    }

    /**
     * 创建大表情组数据库
     * @param groupName 分组名称
     * @param exprGroupId 分组ID
     * @param emojiconList 表情列表
     * @param callback 回调返回创建的分组
     */
    @JvmStatic
    fun createBigExpressionEmojiconGroup(groupName: String, exprGroupId: Int, emojiconList: List<EaseEmojiconItem>, callback: (EaseEmojiconGroup) -> Unit) {
        // The group is built before the transaction opens. It is an unmanaged object, and
        // copyToRealmOrUpdate leaves it unmanaged.
        val emojiconGroup = EaseEmojiconGroup.newBigExpressionEmojiconGroup(groupName, exprGroupId, emojiconList)
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // Needs a primary key on the model. A stored group with the same key is
                // overwritten, not duplicated.
                it.copyToRealmOrUpdate(emojiconGroup)
                // The callback gets the unmanaged group, not the managed copy. It runs inside the
                // write transaction, so an exception thrown by the callback cancels the insert as
                // well.
                callback(emojiconGroup) // 事务内回调
            }
        }
    }

    /**
     * 获取所有大表情数据库
     * @param callback 回调返回表情分组列表
     */
    @JvmStatic
    fun queryAllEmojiconGroups(callback: (List<EaseEmojiconGroup>) -> Unit) {
        // Every read below has to finish inside this block. After use closes the instance, the
        // managed results can no longer be read.
        getEaseRealmInstance().use { instance ->
            // 查询所有分组，按排序ID升序
            val results = instance.where(EaseEmojiconGroup::class.java)
                .findAll()
                .sort("sortId")

            // With no stored groups the loop is skipped, and the callback still runs once with an
            // empty list.
            val emojiconGroupList = mutableListOf<EaseEmojiconGroup>()
            if (results.isNotEmpty()) {
                // 遍历分组
                for (groupResult in results) {
                    // 查询分组下的表情列表，按时间戳降序
                    val innerResults = groupResult.emojiconList
                        .sort("createTimestamp", Sort.DESCENDING)

                    // 手动复制表情数据
                    val emojiconList = innerResults.map { emojiResult ->
                        EaseEmojiconItem().apply {
                            // Only these four fields are carried into the plain copy. Any other
                            // item field comes back with its default value.
                            type = emojiResult.type
                            id = emojiResult.id
                            bigIconPath = emojiResult.bigIconPath
                            createTimestamp = emojiResult.createTimestamp
                        }
                    }

                    // 创建分组
                    val emoticon = EaseEmojiconGroup.createBigExprGroupWithExistId(
                        groupResult.groupName,
                        emojiconList,
                        groupResult.sortId,
                        groupResult.id
                    )
                    // Groups are added in ascending sortId order, so a group with sortId 1 comes
                    // before one with sortId 3. Inside each group, an item with timestamp 300
                    // comes before one with 100.
                    emojiconGroupList.add(emoticon)
                }
            }
            // Called on the caller's thread while the instance is still open, but the list holds
            // only unmanaged copies.
            callback(emojiconGroupList) // 回调表情分组
        }
    }


    /**
     * 获取某个大表情组下所有大表情数据库
     * @param groupId 分组ID
     * @param callback 回调返回表情分组（含表情列表）
     */
    @JvmStatic
    fun queryAllEmojiconItemsForSomeGroup(groupId: Int, callback: (List<EaseEmojiconGroup>) -> Unit) {
        // Takes the same steps as queryAllEmojiconGroups, with an added filter on id. The callback
        // receives a list, not a single group.
        getEaseRealmInstance().use { instance ->
            // 按ID查询分组，按排序ID升序
            val results = instance.where(EaseEmojiconGroup::class.java)
                .equalTo("id", groupId)
                .findAll()
                .sort("sortId")

            // An unknown groupId gives an empty list. If several rows share the id, each of them
            // is returned, in sortId order.
            val emojiconGroupList = mutableListOf<EaseEmojiconGroup>()
            if (results.isNotEmpty()) {
                // 遍历分组
                for (groupResult in results) {
                    // 查询分组下的表情列表，按时间戳降序
                    val innerResults = groupResult.emojiconList
                        .sort("createTimestamp", Sort.DESCENDING)

                    // 手动复制表情数据
                    val emojiconList = innerResults.map { emojiResult ->
                        EaseEmojiconItem().apply {
                            // Type, id, bigIconPath and createTimestamp are copied here, as in
                            // queryAllEmojiconGroups.
                            type = emojiResult.type
                            id = emojiResult.id
                            bigIconPath = emojiResult.bigIconPath
                            createTimestamp = emojiResult.createTimestamp
                        }
                    }

                    // 创建分组
                    val groupCopy = EaseEmojiconGroup.createBigExprGroupWithExistId(
                        groupResult.groupName,
                        emojiconList,
                        groupResult.sortId,
                        groupResult.id
                    )
                    // groupCopy keeps the stored id and sortId, so saving it back through
                    // updateEmojiconGroup targets the same row.
                    emojiconGroupList.add(groupCopy)
                }
            }
            // The callback runs once, whether or not anything matched.
            callback(emojiconGroupList)
        }
    }

    /**
     * 更新大表情数据库
     * @param emojiconGroupList 要更新的表情分组列表
     */
    @JvmStatic
    fun updateEmojiconGroup(emojiconGroupList: List<EaseEmojiconGroup>) {
        // Each group in the list is inserted or replaced by primary key within one transaction. An
        // empty list writes nothing.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 批量更新
                it.copyToRealmOrUpdate(emojiconGroupList)
            }
        }
    }

    /**
     * 删除大表情数据库
     * @param groupId 分组ID
     */
    @JvmStatic
    fun deleteEmojiconGroupByGroupId(groupId: Int) {
        // The transaction is opened and committed by hand here. The query has to run between the
        // two calls, because deleting from Realm needs an open write transaction.
        getEaseRealmInstance().use { realm ->
            // 标准beginTransaction+commitTransaction
            realm.beginTransaction()
            // Removes only the group rows that match the id. Items linked from those groups are
            // not deleted by this query.
            realm.where(EaseEmojiconGroup::class.java)
                .equalTo("id", groupId)
                .findAll()
                .deleteAllFromRealm()
            realm.commitTransaction()
        }
    }

    /**
     * 添加新的大表情item到现有分组
     * @param groupId 分组ID
     * @param exprId 表情ID
     * @param create_timestamp 创建时间戳
     * @param emojiconUrl 表情URL
     */
    @JvmStatic
    fun addEmojiconItemToGroup(groupId: Int, exprId: Int, create_timestamp: Long, emojiconUrl: String) {
        // The lookup runs before the transaction. The managed group it returns stays usable once
        // the write begins, because the same instance is still open.
        getEaseRealmInstance().use { realm ->
            // 按ID查询分组
            val group = realm.where(EaseEmojiconGroup::class.java)
                .equalTo("id", groupId)
                .findFirst()

            // An unknown groupId does nothing: no transaction is opened and no item is created.
            if (group != null) {
                // 标准beginTransaction+commitTransaction
                realm.beginTransaction()
                // Adding to the managed list inside the transaction writes the new item into the
                // Realm and links it to this group.
                group.emojiconList.add(
                    EaseEmojiconItem.newBigExpressionInstance(exprId, create_timestamp, emojiconUrl)
                )
                realm.commitTransaction()
            }
        }
    }

    /**
     * 删除大表情组里的一个大表情数据库
     * @param groupId 分组ID
     * @param emojiconUrl 要删除的表情URL
     */
    @JvmStatic
    fun deleteEmojiconItemFromGroup(groupId: Int, emojiconUrl: String) {
        // Items are matched by bigIconPath, not by id.
        getEaseRealmInstance().use { realm ->
            // 按ID查询分组
            val group = realm.where(EaseEmojiconGroup::class.java)
                .equalTo("id", groupId)
                .findFirst()

            if (group != null) {
                // 标准beginTransaction+commitTransaction
                realm.beginTransaction()
                // Each matching item is removed through the iterator, so duplicates of the same
                // path all go. Removing through the iterator also avoids skipping elements while
                // the list shrinks.
                val iterator = group.emojiconList.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    // 匹配表情URL
                    if (item.bigIconPath == emojiconUrl) {
                        iterator.remove()
                    }
                }
                // An unknown groupId, or a path that matches nothing, leaves the database
                // unchanged.
                realm.commitTransaction()
            }
        }
    }

    /**
     * 保存或更新群组聊天用户信息
     * @param easeGroupUserInfoList 用户信息列表
     */
    @JvmStatic
    fun saveOrUpdateEaseUserInfo(easeGroupUserInfoList: List<EaseGroupUserInfo>) {
        // Rows are matched by primary key. A list that repeats a key ends with the last entry for
        // that key.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 批量更新
                it.copyToRealmOrUpdate(easeGroupUserInfoList)
            }
        }
    }

    /**
     * 保存或更新群组聊天用户信息
     * @param easeGroupUserInfo 用户信息
     */
    @JvmStatic
    fun saveOrUpdateEaseUserInfo(easeGroupUserInfo: EaseGroupUserInfo) {
        // Single-record form of the list overload above, using the same insert-or-replace rule.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 保存或更新
                it.copyToRealmOrUpdate(easeGroupUserInfo)
            }
        }
    }

    /**
     * 更新用户群内昵称
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param nickname 群内昵称
     */
    @JvmStatic
    fun updateEaseUserGroupNickname(hx_group_id: String, hx_user_id: String, nickname: String) {
        // Lookup, change and insert all run in one transaction, so no other write can slip in
        // between the lookup and the insert.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按uuid查询用户信息
                val queryResult = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                    .findFirst()

                // The row is found by the uuid that formatEaseGroupUserInfoUUID builds from the
                // group id and user id.
                if (queryResult != null) {
                    queryResult.userGroupNickname = nickname
                    // An existing row gets the current time, while a new row below starts at 0.
                    // Code that reads change_time can therefore tell a row created here from one
                    // that was updated.
                    queryResult.change_time = System.currentTimeMillis()
                } else {
                    // 创建新用户信息
                    val groupUserInfo = EaseGroupUserInfo().apply {
                        this.hx_group_id = hx_group_id
                        this.hx_user_id = hx_user_id
                        userGroupNickname = nickname
                        change_time = 0
                        // The uuid is built with the same function that the lookup uses, so later
                        // calls with the same pair find this row.
                        uuid = formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id)
                    }
                    // A new row sets only the ids, the nickname, change_time and uuid. Every other
                    // field keeps the model default.
                    it.copyToRealmOrUpdate(groupUserInfo)
                }
            }
        }
    }

    /**
     * 更新用户群内头衔
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param rank 群内头衔
     */
    @JvmStatic
    fun updateEaseUserGroupRank(hx_group_id: String, hx_user_id: String, rank: String) {
        // Same lookup-or-insert path as updateEaseUserGroupNickname, but it writes the rank field.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按uuid查询用户信息
                val queryResult = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                    .findFirst()

                if (queryResult != null) {
                    queryResult.userGroupRank = rank
                    queryResult.change_time = System.currentTimeMillis()
                } else {
                    // 创建新用户信息
                    val groupUserInfo = EaseGroupUserInfo().apply {
                        this.hx_group_id = hx_group_id
                        this.hx_user_id = hx_user_id
                        userGroupRank = rank
                        change_time = 0
                        uuid = formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id)
                    }
                    it.copyToRealmOrUpdate(groupUserInfo)
                }
            }
        }
    }

    /**
     * 更新用户头像
     * @param hx_user_id 环信IM的用户ID
     * @param avatar 用户头像
     */
    @JvmStatic
    fun updateEaseUserAvatar(hx_user_id: String, avatar: String) {
        // Matches on hx_user_id alone, so every group row for this user is updated. A user found
        // in two groups gets both rows changed.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_user_id查询所有用户信息
                val results = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("hx_user_id", hx_user_id)
                    .findAll()

                // 批量更新头像
                for (result in results) {
                    // No row is created when nothing matches. An avatar for a user with no group
                    // rows is dropped.
                    result.userAvatar = avatar
                    result.change_time = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * 更新用户头像框
     * @param hx_user_id 环信IM的用户ID
     * @param avatar_box 头像框ID
     * @param expiredTime 过期时间
     */
    @JvmStatic
    fun updateUserAvatarBox(hx_user_id: String, avatar_box: String, expiredTime: Long?) {
        // The row is found by hx_user_id only. If several rows share it, only the first is
        // changed.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_user_id查询
                val userCommodityInfo = it.where(EaseUserCommodityInfo::class.java)
                    .equalTo("hx_user_id", hx_user_id)
                    .findFirst()

                // When no commodity row exists, the update is ignored. queryUserCommodityInfo is
                // the path that creates one.
                if (userCommodityInfo != null) {
                    userCommodityInfo.avatar_box = avatar_box
                    // A null expiredTime is stored as null and replaces any earlier expiry.
                    userCommodityInfo.avatarBoxExpiredTime = expiredTime
                }
            }
        }
    }

    /**
     * 更新用户彩色昵称
     * @param hx_user_id 环信IM的用户ID
     * @param colorful_nick 彩色昵称ID
     * @param expiredTime 过期时间
     */
    @JvmStatic
    fun updateUserColorfulNick(hx_user_id: String, colorful_nick: String, expiredTime: Long?) {
        // Same rule as updateUserAvatarBox: only an existing row is changed, and nothing is
        // inserted.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_user_id查询
                val userCommodityInfo = it.where(EaseUserCommodityInfo::class.java)
                    .equalTo("hx_user_id", hx_user_id)
                    .findFirst()

                // The nickname and its expiry are written together, so they stay paired.
                if (userCommodityInfo != null) {
                    userCommodityInfo.colorful_nick = colorful_nick
                    userCommodityInfo.colorfulNickExpiredTime = expiredTime
                }
            }
        }
    }

    /**
     * 更新用户聊天气泡
     * @param hx_user_id 环信IM的用户ID
     * @param chat_send_bubble 发送气泡图片
     * @param chat_send_bubble_ios 发送气泡图片（iOS）
     * @param send_bubble_color 发送气泡颜色
     * @param chat_receive_bubble 接收气泡图片
     * @param chat_receive_bubble_ios 接收气泡图片（iOS）
     * @param receive_bubble_color 接收气泡颜色
     * @param expiredTime 过期时间
     */
    @JvmStatic
    fun updateUserChatBubble(
        hx_user_id: String,
        chat_send_bubble: String,
        chat_send_bubble_ios: String,
        send_bubble_color: String,
        chat_receive_bubble: String,
        chat_receive_bubble_ios: String,
        receive_bubble_color: String,
        expiredTime: Long?
    ) {
        // All six bubble fields and the expiry are written in one transaction, so a reader never
        // sees the send and receive settings half updated.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_user_id查询
                val userCommodityInfo = it.where(EaseUserCommodityInfo::class.java)
                    .equalTo("hx_user_id", hx_user_id)
                    .findFirst()

                // As with the other commodity updates, a user with no stored row is skipped.
                if (userCommodityInfo != null) {
                    userCommodityInfo.apply {
                        chat_send_bubble_image = chat_send_bubble
                        chat_send_bubble_image_ios = chat_send_bubble_ios
                        chat_send_bubble_color = send_bubble_color
                        chat_receive_bubble_image = chat_receive_bubble
                        chat_receive_bubble_image_ios = chat_receive_bubble_ios
                        chat_receive_bubble_color = receive_bubble_color
                        chatBubbleExpiredTime = expiredTime
                    }
                }
            }
        }
    }

    /**
     * 获取用户已佩戴的商品
     * @param hx_user_id 环信IM的用户ID
     * @param completion 回调返回用户商品信息
     */
    @JvmStatic
    fun queryUserCommodityInfo(hx_user_id: String, completion: (userCommodityInfo: EaseUserCommodityInfo) -> Unit) {
        // The read-only branch runs without a transaction, and only the branch that creates a row
        // opens one.
        getEaseRealmInstance().use { instance ->
            // 按hx_user_id查询
            val queryResult = instance.where(EaseUserCommodityInfo::class.java)
                .equalTo("hx_user_id", hx_user_id)
                .findFirst()

            // A stored row always wins, even when UserActiveStoreUtil currently holds different
            // values.
            if (queryResult != null) {
                // 手动复制数据
                val dataCopy = EaseUserCommodityInfo().apply {
                    this.hx_user_id = queryResult.hx_user_id
                    avatar_box = queryResult.avatar_box
                    avatarBoxExpiredTime = queryResult.avatarBoxExpiredTime
                    colorful_nick = queryResult.colorful_nick
                    colorfulNickExpiredTime = queryResult.colorfulNickExpiredTime
                    chat_send_bubble_image = queryResult.chat_send_bubble_image
                    chat_send_bubble_image_ios = queryResult.chat_send_bubble_image_ios
                    chat_send_bubble_color = queryResult.chat_send_bubble_color
                    chat_receive_bubble_image = queryResult.chat_receive_bubble_image
                    chat_receive_bubble_image_ios = queryResult.chat_receive_bubble_image_ios
                    chat_receive_bubble_color = queryResult.chat_receive_bubble_color
                    chatBubbleExpiredTime = queryResult.chatBubbleExpiredTime
                }
                // Called outside any transaction, with a plain copy that stays readable after the
                // instance closes.
                completion(dataCopy) // 回调本地数据
            } else {
                // 无数据时创建新实例，同步活跃商品信息
                instance.executeTransaction {
                    // A missing row is seeded from UserActiveStoreUtil, whatever hx_user_id was
                    // passed in. The new row is stored, so later calls take the branch above.
                    val dataCopy = EaseUserCommodityInfo().apply {
                        this.hx_user_id = hx_user_id
                        avatar_box = UserActiveStoreUtil.getActiveAvatarBox()
                        avatarBoxExpiredTime = UserActiveStoreUtil.getActiveAvatarBoxExpiredTime()
                        colorful_nick = UserActiveStoreUtil.getActiveColorfulNickString()
                        colorfulNickExpiredTime = UserActiveStoreUtil.getActiveColorfulNickExpiredTime()
                        chat_send_bubble_image = UserActiveStoreUtil.getActiveChatSendBubble()
                        chat_send_bubble_image_ios = UserActiveStoreUtil.getActiveChatSendBubbleIos()
                        chat_send_bubble_color = UserActiveStoreUtil.getActiveChatSendBubbleColor()
                        chat_receive_bubble_image = UserActiveStoreUtil.getActiveChatReceiveBubble()
                        chat_receive_bubble_image_ios = UserActiveStoreUtil.getActiveChatReceiveBubbleIos()
                        chat_receive_bubble_color = UserActiveStoreUtil.getActiveChatReceiveBubbleColor()
                        chatBubbleExpiredTime = UserActiveStoreUtil.getActiveChatBubbleExpiredTime()
                    }
                    // 保存新数据
                    it.copyToRealmOrUpdate(dataCopy)
                    // The unmanaged object is passed on, and it runs inside the write transaction.
                    // An exception thrown by completion cancels the insert.
                    completion(dataCopy) // 回调新数据
                }
            }
        }
    }

    /**
     * 更新群聊里用户身份
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param is_admin 成员身份。true-群管理员，false-群成员
     */
    @JvmStatic
    fun updateEaseUserRoleInfo(hx_group_id: String, hx_user_id: String, is_admin: Boolean) {
        // The write is queued with executeTransactionAsync, so it runs on a background thread with
        // its own Realm. The method returns before the role has been stored, and there is no
        // completion callback.
        getEaseRealmInstance().use { instance ->
            instance.executeTransactionAsync(Realm.Transaction {
                // 按uuid查询用户信息
                val queryResult = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                    .findFirst()

                if (queryResult != null) {
                    queryResult.apply {
                        // Role codes: is_admin true stores "2" and the rank "管理员". False stores
                        // "3" and clears the rank to "".
                        user_role = if (is_admin) "2" else "3"
                        userGroupRank = if (is_admin) "管理员" else ""
                        change_time = System.currentTimeMillis()
                    }
                } else {
                    // 创建新用户信息
                    val groupUserInfo = EaseGroupUserInfo().apply {
                        this.hx_group_id = hx_group_id
                        this.hx_user_id = hx_user_id
                        this.user_role = if (is_admin) "2" else "3"
                        userGroupRank = if (is_admin) "管理员" else ""
                        // As with the other insert paths, a row created here starts with
                        // change_time 0.
                        change_time = 0
                        uuid = formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id)
                    }
                    it.copyToRealmOrUpdate(groupUserInfo)
                }
            })
        }
    }

    /**
     * 更新用户群头像
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param groupAvatar 群头像
     */
    @JvmStatic
    fun updateEaseUserGroupAvatar(hx_group_id: String, hx_user_id: String, groupAvatar: String) {
        // Same lookup-or-insert path keyed by uuid, used here for the group avatar stored on the
        // member row.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按uuid查询用户信息
                val queryResult = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                    .findFirst()

                if (queryResult != null) {
                    queryResult.avatar_group = groupAvatar
                    queryResult.change_time = System.currentTimeMillis()
                } else {
                    // 创建新用户信息
                    val groupUserInfo = EaseGroupUserInfo().apply {
                        this.hx_group_id = hx_group_id
                        this.hx_user_id = hx_user_id
                        avatar_group = groupAvatar
                        change_time = 0
                        uuid = formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id)
                    }
                    it.copyToRealmOrUpdate(groupUserInfo)
                }
            }
        }
    }

    /**
     * 更新用户群名称
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param groupName 群名称
     */
    @JvmStatic
    fun updateEaseUserGroupName(hx_group_id: String, hx_user_id: String, groupName: String) {
        // Updates the group name copy held on the member row. It does not touch EaseGroupInfo,
        // which updateEaseGroupName writes.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按uuid查询用户信息
                val queryResult = it.where(EaseGroupUserInfo::class.java)
                    .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                    .findFirst()

                if (queryResult != null) {
                    queryResult.groupname = groupName
                    queryResult.change_time = System.currentTimeMillis()
                } else {
                    // 创建新用户信息
                    val groupUserInfo = EaseGroupUserInfo().apply {
                        this.hx_group_id = hx_group_id
                        this.hx_user_id = hx_user_id
                        this.groupname = groupName
                        change_time = 0
                        uuid = formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id)
                    }
                    it.copyToRealmOrUpdate(groupUserInfo)
                }
            }
        }
    }

    /**
     * 根据群ID和用户ID查询群内用户数据库调用此接口
     * @param hx_group_id 环信IM的群ID
     * @param hx_user_id 环信IM的用户ID
     * @param completion 回调（用户信息，无数据则为null）
     */
    @JvmStatic
    fun queryEaseUserInfoByHxUserId(hx_group_id: String, hx_user_id: String, completion: (euserGroupUserInfo: EaseGroupUserInfo?) -> Unit) {
        // No transaction is opened, because this method only reads.
        getEaseRealmInstance().use { instance ->
            // 按uuid查询用户信息
            val queryResult = instance.where(EaseGroupUserInfo::class.java)
                .equalTo("uuid", formatEaseGroupUserInfoUUID(hx_group_id, hx_user_id))
                .findFirst()

            // Eleven fields are copied into an unmanaged object. A field not listed here comes
            // back with its default value.
            if (queryResult != null) {
                // 手动复制数据
                val dataCopy = EaseGroupUserInfo().apply {
                    this.hx_group_id = queryResult.hx_group_id
                    this.hx_user_id = queryResult.hx_user_id
                    user_id = queryResult.user_id
                    userGroupNickname = queryResult.userGroupNickname
                    userAvatar = queryResult.userAvatar
                    userGroupRank = queryResult.userGroupRank
                    groupname = queryResult.groupname
                    avatar_group = queryResult.avatar_group
                    uuid = queryResult.uuid
                    user_role = queryResult.user_role
                    change_time = queryResult.change_time
                }
                completion(dataCopy) // 回调数据
            } else {
                // completion is always called exactly once, with null when no row has this uuid.
                completion(null) // 无数据回调null
            }
        }
    }

    /**
     * 保存或更新群组信息
     * @param groupInfoList 群信息列表
     */
    @JvmStatic
    fun saveOrUpdateEaseGroupInfo(groupInfoList: List<EaseGroupInfo>) {
        // Group rows are inserted or replaced by primary key, all within one transaction.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 批量更新
                it.copyToRealmOrUpdate(groupInfoList)
            }
        }
    }

    /**
     * 保存或更新群组信息
     * @param groupInfo 群信息
     */
    @JvmStatic
    fun saveOrUpdateEaseGroupInfo(groupInfo: EaseGroupInfo) {
        // Single-record form of saveOrUpdateEaseGroupInfo.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 保存或更新
                it.copyToRealmOrUpdate(groupInfo)
            }
        }
    }

    /**
     * 更新群名称
     * @param groupId 环信IM的群ID
     * @param groupName 群名称
     */
    @JvmStatic
    fun updateEaseGroupName(groupId: String, groupName: String) {
        // Group info is keyed by hx_group_id. An existing row keeps its avatar, and only the name
        // changes.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_group_id查询群信息
                val queryResult = it.where(EaseGroupInfo::class.java)
                    .equalTo("hx_group_id", groupId)
                    .findFirst()

                if (queryResult != null) {
                    queryResult.groupname = groupName
                } else {
                    // 创建新群信息
                    val groupInfo = EaseGroupInfo().apply {
                        // A new row stores an empty avatar, so avatar_group is set and not left
                        // null.
                        hx_group_id = groupId
                        this.groupname = groupName
                        avatar_group = ""
                    }
                    it.copyToRealmOrUpdate(groupInfo)
                }
            }
        }
    }

    /**
     * 更新群头像
     * @param groupId 环信IM的群ID
     * @param groupAvatar 群头像
     */
    @JvmStatic
    fun updateEaseGroupAvatar(groupId: String, groupAvatar: String) {
        // The mirror of updateEaseGroupName: an existing row keeps its name, and only the avatar
        // changes.
        getEaseRealmInstance().use { instance ->
            instance.executeTransaction {
                // 按hx_group_id查询群信息
                val queryResult = it.where(EaseGroupInfo::class.java)
                    .equalTo("hx_group_id", groupId)
                    .findFirst()

                if (queryResult != null) {
                    queryResult.avatar_group = groupAvatar
                } else {
                    // 创建新群信息
                    val groupInfo = EaseGroupInfo().apply {
                        hx_group_id = groupId
                        // A new row stores an empty name until updateEaseGroupName sets one.
                        groupname = ""
                        avatar_group = groupAvatar
                    }
                    it.copyToRealmOrUpdate(groupInfo)
                }
            }
        }
    }

    /**
     * 根据群ID查询群信息
     * @param groupId 环信IM的群ID
     * @param completion 回调（群信息，无数据则为null）
     */
    @JvmStatic
    fun queryEaseGroupInfoById(groupId: String, completion: (euserGroupInfo: EaseGroupInfo?) -> Unit) {
        // Reads by hx_group_id without a transaction.
        getEaseRealmInstance().use { instance ->
            // 按hx_group_id查询群信息
            val queryResult = instance.where(EaseGroupInfo::class.java)
                .equalTo("hx_group_id", groupId)
                .findFirst()

            // Only the three fields are copied. The plain object stays readable after use closes
            // the instance.
            if (queryResult != null) {
                // 手动复制数据
                val dataCopy = EaseGroupInfo().apply {
                    hx_group_id = queryResult.hx_group_id
                    groupname = queryResult.groupname
                    avatar_group = queryResult.avatar_group
                }
                completion(dataCopy) // 回调数据
            } else {
                // completion runs once in either branch, with null for an unknown group id.
                completion(null) // 无数据回调null
            }
        }
    }
}
