/*
 * Stores a group invitation as a Realm object: the group id and name, a reason, the sender's id,
 * the status as a string, a long time and the inviter. The public getters and setters never touch
 * the fields; they go through the realmGet$ and realmSet$ methods of the proxy interface. A Realm
 * proxy subclass can override these to read and write the database, while a plain unmanaged object
 * uses its own fields. The status is kept as a raw string and is turned into an
 * InviteMessageStatus only when getInviteMessageStatus is called.
 */
package com.elvedor.android.im.domain;

import io.realm.RealmObject;
import io.realm.com_elvedor_android_im_domain_IMInviteMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * @description 群邀请实体
 */

public class IMInviteMessage extends RealmObject
        implements com_elvedor_android_im_domain_IMInviteMessageRealmProxyInterface {
    /**
     * 群ID
     */
    private String groupId;
    /**
     * 群名称
     */
    private String groupName;
    private String reason;
    /**
     * 发送群邀请用户ID
     */
    private String from;
    /**
     * 邀请状态
     */
    private String status;
    /**
     * 邀请时间
     */
    private long time;
    /**
     * 群邀请人
     */
    private String groupInviter;

    /**
     * For a plain new IMInviteMessage() the instanceof check is false, so unmanaged objects skip
     * the context injection.
     */
    public IMInviteMessage() {
        // Realm proxies need their object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public InviteMessageStatus getInviteMessageStatus() {
        // Parses on every call; the stored string is passed as it is, including null when no
        // status was ever set.
        return InviteMessageStatus.Companion.parseName(realmGet$status());
    }

    public String getFrom() {
        // Goes through realmGet$ rather than the field, so a managed proxy's override supplies the
        // stored value.
        return realmGet$from();
    }

    public void setFrom(String from) {
        realmSet$from(from);
    }

    public long getTime() {
        return realmGet$time();
    }

    public void setTime(long time) {
        realmSet$time(time);
    }

    public String getReason() {
        return realmGet$reason();
    }

    public void setReason(String reason) {
        realmSet$reason(reason);
    }

    public String getStatus() {
        return realmGet$status();
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    public String getGroupId() {
        return realmGet$groupId();
    }

    public void setGroupId(String groupId) {
        realmSet$groupId(groupId);
    }

    public String getGroupName() {
        return realmGet$groupName();
    }

    public void setGroupName(String groupName) {
        realmSet$groupName(groupName);
    }

    public String getGroupInviter() {
        return realmGet$groupInviter();
    }

    public void setGroupInviter(String groupInviter) {
        realmSet$groupInviter(groupInviter);
    }

    /**
     * These bodies are the unmanaged path; a Realm proxy replaces them with database access.
     */
    @Override
    public String realmGet$from() {
        return from;
    }

    @Override
    public String realmGet$groupId() {
        return groupId;
    }

    @Override
    public String realmGet$groupInviter() {
        return groupInviter;
    }

    @Override
    public String realmGet$groupName() {
        return groupName;
    }

    @Override
    public String realmGet$reason() {
        return reason;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public long realmGet$time() {
        // Unset, this is 0, the default for a long field.
        return time;
    }

    @Override
    public void realmSet$from(String from) {
        // Stores the reference as given, with no null check.
        this.from = from;
    }

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$groupInviter(String groupInviter) {
        this.groupInviter = groupInviter;
    }

    @Override
    public void realmSet$groupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void realmSet$reason(String reason) {
        this.reason = reason;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$time(long time) {
        this.time = time;
    }
}
