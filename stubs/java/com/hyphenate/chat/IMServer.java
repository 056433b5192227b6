package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service side of the IM SDK stand-in (the Hyphenate IM server can't be had): one per process,
 * keeping in memory the IM accounts the app's backend registers, the groups with owner, admins,
 * members and those who blocked their messages, and each user's undelivered messages. A signed-in
 * EMClient is connected here and gets its messages and group events at once; the others find their
 * messages waiting at their next login.
 */
public final class IMServer {
    private static final IMServer INSTANCE = new IMServer();

    /** What the server pushes to a signed-in client. */
    public interface Connection {
        void onMessages(List<EMMessage> messages);

        void onRecalled(List<EMMessage> messages);

        void onGroupEvent(GroupEvent event, String groupId, String groupName, String user);
    }

    public enum GroupEvent {JOINED_BY_INVITATION, MEMBER_JOINED, MEMBER_EXITED, REMOVED, DESTROYED}

    /** A group as the server keeps it. */
    public static final class Group {
        public final String groupId;
        public String groupName;
        public String owner;
        public final Set<String> admins = new LinkedHashSet<>();
        public final Set<String> members = new LinkedHashSet<>();
        /** Members who blocked the group's messages: none are delivered to them. */
        public final Set<String> blocked = new LinkedHashSet<>();

        Group(String groupId, String groupName, String owner) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.owner = owner;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, List<EMMessage>> inboxes = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    /** The last id given to a group a client created. */
    private long lastGroupId = 120000000000000L;

    private IMServer() {
    }

    public static IMServer getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- accounts and sessions

    /** Registers an IM account (done by the app's backend when it creates an account). */
    public synchronized void registerUser(String user, String password) {
        passwords.put(user, password);
    }

    /** Checks the credentials and connects the client; returns the messages waiting for the user. */
    public synchronized List<EMMessage> login(String user, String password, Connection connection) throws HyphenateException {
        if (user == null || user.isEmpty()) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "invalid user name");
        }
        String known = passwords.get(user);
        if (known == null) {
            throw new HyphenateException(EMError.USER_NOT_FOUND, "user not found");
        }
        if (!known.equals(password)) {
            throw new HyphenateException(EMError.USER_AUTHENTICATION_FAILED, "invalid password");
        }
        connections.put(user, connection);
        List<EMMessage> waiting = inboxes.remove(user);
        return waiting == null ? new ArrayList<>() : waiting;
    }

    public synchronized void logout(String user) {
        connections.remove(user);
    }

    public synchronized void setNickname(String user, String nickname) {
        nicknames.put(user, nickname);
    }

    public synchronized String getNickname(String user) {
        return nicknames.get(user);
    }

    // ---------------------------------------------------------------- groups

    /** Creates a group owned by owner, who is its first member. */
    public synchronized Group createGroup(String groupId, String groupName, String owner) {
        Group group = new Group(groupId, groupName, owner);
        group.members.add(owner);
        groups.put(groupId, group);
        notify(owner, GroupEvent.JOINED_BY_INVITATION, group, owner);
        return group;
    }

    /** Creates a group a client asked for (not the backend), under an id of the server's own. */
    public synchronized Group createGroup(String groupName, String owner) {
        lastGroupId++;
        return createGroup(String.valueOf(lastGroupId), groupName, owner);
    }

    /** Stops delivering the group's messages to user, or (blocked false) delivers them again. */
    public synchronized void blockMessages(String groupId, String user, boolean blocked) throws HyphenateException {
        Group group = existing(groupId);
        if (blocked) {
            group.blocked.add(user);
        } else {
            group.blocked.remove(user);
        }
    }

    public synchronized Group getGroup(String groupId) {
        return groups.get(groupId);
    }

    /** The groups user belongs to. */
    public synchronized List<Group> groupsOf(String user) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.contains(user)) {
                result.add(group);
            }
        }
        return result;
    }

    /** Adds user to the group: the new member hears it joined, the others that a member joined. */
    public synchronized void addMember(String groupId, String user) throws HyphenateException {
        Group group = existing(groupId);
        if (!group.members.add(user)) {
            return;
        }
        notify(user, GroupEvent.JOINED_BY_INVITATION, group, group.owner);
        for (String member : group.members) {
            if (!member.equals(user)) {
                notify(member, GroupEvent.MEMBER_JOINED, group, user);
            }
        }
    }

    /** Takes user out of the group; kicked tells a removal by a manager from leaving. */
    public synchronized void removeMember(String groupId, String user, boolean kicked) throws HyphenateException {
        Group group = existing(groupId);
        if (user.equals(group.owner)) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED, "the owner can't leave the group");
        }
        if (!group.members.remove(user)) {
            return;
        }
        group.admins.remove(user);
        if (kicked) {
            notify(user, GroupEvent.REMOVED, group, user);
        }
        for (String member : group.members) {
            notify(member, GroupEvent.MEMBER_EXITED, group, user);
        }
    }

    public synchronized void destroyGroup(String groupId) throws HyphenateException {
        Group group = existing(groupId);
        groups.remove(groupId);
        for (String member : group.members) {
            notify(member, GroupEvent.DESTROYED, group, group.owner);
        }
    }

    private Group existing(String groupId) throws HyphenateException {
        Group group = groups.get(groupId);
        if (group == null) {
            throw new HyphenateException(EMError.GROUP_INVALID_ID, "group not found: " + groupId);
        }
        return group;
    }

    private void notify(String user, GroupEvent event, Group group, String who) {
        Connection connection = connections.get(user);
        if (connection != null) {
            connection.onGroupEvent(event, group.groupId, group.groupName, who);
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * Sends a message from its sender: a single-chat message to its receiver, a group message to
     * every other member (the sender must be one, unless checkSender is false, as for notices the
     * backend sends in a group's name).
     */
    public synchronized void send(EMMessage message, boolean checkSender) throws HyphenateException {
        List<String> receivers = new ArrayList<>();
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            if (!passwords.containsKey(message.getTo())) {
                throw new HyphenateException(EMError.USER_NOT_FOUND, "user not found: " + message.getTo());
            }
            receivers.add(message.getTo());
        } else {
            Group group = existing(message.getTo());
            if (checkSender && !group.members.contains(message.getFrom())) {
                throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED, "not a member of " + group.groupId);
            }
            for (String member : group.members) {
                if (!member.equals(message.getFrom()) && !group.blocked.contains(member)) {
                    receivers.add(member);
                }
            }
        }
        for (String receiver : receivers) {
            EMMessage copy = message.receivedCopy();
            Connection connection = connections.get(receiver);
            if (connection != null) {
                connection.onMessages(Collections.singletonList(copy));
            } else {
                inboxes.computeIfAbsent(receiver, k -> new ArrayList<>()).add(copy);
            }
        }
    }

    /** Recalls a sent message: taken out of waiting inboxes, and signed-in receivers hear of it. */
    public synchronized void recall(EMMessage message) throws HyphenateException {
        List<String> receivers = new ArrayList<>();
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            receivers.add(message.getTo());
        } else {
            receivers.addAll(existing(message.getTo()).members);
            receivers.remove(message.getFrom());
        }
        for (String receiver : receivers) {
            List<EMMessage> inbox = inboxes.get(receiver);
            if (inbox != null) {
                inbox.removeIf(waiting -> waiting.getMsgId().equals(message.getMsgId()));
            }
            Connection connection = connections.get(receiver);
            if (connection != null) {
                connection.onRecalled(Collections.singletonList(message.receivedCopy()));
            }
        }
    }
}
