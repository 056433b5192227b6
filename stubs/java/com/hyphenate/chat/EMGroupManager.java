package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the IM SDK stand-in: the signed-in user's groups as fetched from the IM server, group
 * events, and creating a group or blocking its messages.
 */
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

    /**
     * Creates a group owned by the signed-in user with allMembers in it; the callback gets the
     * group. desc, reason and option are not kept.
     */
    public void asyncCreateGroup(String groupName, String desc, String[] allMembers, String reason,
                                 EMGroupOptions option, EMValueCallBack<EMGroup> callback) {
        client.execute(() -> {
            String user = client.getCurrentUser();
            if (user == null) {
                callback.onError(EMError.USER_NOT_LOGIN, "not logged in");
                return;
            }
            IMServer.Group group = IMServer.getInstance().createGroup(groupName, user);
            try {
                for (String member : allMembers) {
                    IMServer.getInstance().addMember(group.groupId, member);
                }
            } catch (HyphenateException e) {
                callback.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            EMGroup created = new EMGroup(group);
            groups.put(group.groupId, created);
            callback.onSuccess(created);
        });
    }

    /** The group's messages are no longer delivered to the signed-in user. */
    public void asyncBlockGroupMessage(String groupId, EMCallBack callback) {
        blockGroupMessage(groupId, true, callback);
    }

    /** The group's messages are delivered to the signed-in user again. */
    public void asyncUnblockGroupMessage(String groupId, EMCallBack callback) {
        blockGroupMessage(groupId, false, callback);
    }

    private void blockGroupMessage(String groupId, boolean blocked, EMCallBack callback) {
        client.execute(() -> {
            try {
                if (client.getCurrentUser() == null) {
                    throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
                }
                IMServer.getInstance().blockMessages(groupId, client.getCurrentUser(), blocked);
            } catch (HyphenateException e) {
                callback.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            callback.onSuccess();
        });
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

    /** A new group's settings (the SDK's EMGroupOptions); the stand-in's groups have none. */
    public static class EMGroupOptions {
    }
}
