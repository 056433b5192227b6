package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Part of the IM SDK stand-in: the signed-in user's groups as fetched from the IM server, and group events. */
public class EMGroupManager {
    private final EMClient client;
    private final Map<String, EMGroup> groups = new Hashtable<>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    /** The group from the local copy, or null when it isn't loaded. */
    public EMGroup getGroup(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    /** Replaces the local copy with the groups the user belongs to now. */
    public void loadAllGroups() {
        groups.clear();
        String user = client.getCurrentUser();
        if (user != null) {
            for (IMServer.Group group : IMServer.getInstance().groupsOf(user)) {
                groups.put(group.groupId, new EMGroup(group));
            }
        }
    }

    void clear() {
        groups.clear();
    }

    void onGroupEvent(IMServer.GroupEvent event, String groupId, String groupName, String user) {
        IMServer.Group group = IMServer.getInstance().getGroup(groupId);
        if (group != null) {
            groups.put(groupId, new EMGroup(group));
        } else {
            groups.remove(groupId);
        }
        if (event == IMServer.GroupEvent.REMOVED) {
            groups.remove(groupId);
        }
        for (EMGroupChangeListener listener : listeners) {
            switch (event) {
                case JOINED_BY_INVITATION:
                    listener.onAutoAcceptInvitationFromGroup(groupId, user, null);
                    break;
                case MEMBER_JOINED:
                    listener.onMemberJoined(groupId, user);
                    break;
                case MEMBER_EXITED:
                    listener.onMemberExited(groupId, user);
                    break;
                case REMOVED:
                    listener.onUserRemoved(groupId, groupName);
                    break;
                case DESTROYED:
                    listener.onGroupDestroyed(groupId, groupName);
                    break;
            }
        }
    }
}
