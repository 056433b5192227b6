package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/** Part of the IM SDK stand-in: the client's copy of a group (id, name, owner, admins, members). */
public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String owner;
    private final List<String> adminList;
    private final List<String> members;

    EMGroup(IMServer.Group group) {
        this.groupId = group.groupId;
        this.groupName = group.groupName;
        this.owner = group.owner;
        this.adminList = new ArrayList<>(group.admins);
        this.members = new ArrayList<>(group.members);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getAdminList() {
        return adminList;
    }

    public List<String> getMembers() {
        return members;
    }
}
