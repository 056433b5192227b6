package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the IM SDK stand-in: one conversation (a group, or a single chat with a peer), its stored
 * messages ordered by msgTime, the newest of them loaded in memory, unread state and an ext field.
 */
public class EMConversation {

    public enum EMConversationType {Chat, GroupChat, ChatRoom}

    private final String conversationId;
    private final EMConversationType type;
    /** All stored messages, oldest first. */
    private final List<EMMessage> stored = new ArrayList<>();
    /** How many of the newest stored messages are loaded in memory. */
    private int loaded;
    private String extField = "";

    EMConversation(String conversationId, EMConversationType type) {
        this.conversationId = conversationId;
        this.type = type;
    }

    public String conversationId() {
        return conversationId;
    }

    public EMConversationType getType() {
        return type;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : stored) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : stored) {
            message.setUnread(false);
        }
    }

    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    /** The messages loaded in memory, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(stored.subList(stored.size() - loaded, stored.size()));
    }

    public synchronized EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (the newest ones when it is null or
     * empty) into memory and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = stored.size();
        if (startMsgId != null && !startMsgId.isEmpty()) {
            end = indexOf(startMsgId);
            if (end < 0) {
                return new ArrayList<>();
            }
        }
        int start = Math.max(0, end - pageSize);
        loaded = Math.max(loaded, stored.size() - start);
        return new ArrayList<>(stored.subList(start, end));
    }

    public synchronized void removeMessage(String msgId) {
        int index = indexOf(msgId);
        if (index >= 0) {
            if (index >= stored.size() - loaded) {
                loaded--;
            }
            stored.remove(index);
        }
    }

    public synchronized void clearAllMessages() {
        stored.clear();
        loaded = 0;
    }

    public String getExtField() {
        return extField;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    /** Stores the message in msgTime order (replacing one with the same id) and loads it in memory. */
    synchronized void insert(EMMessage message) {
        int existing = indexOf(message.getMsgId());
        if (existing >= 0) {
            stored.set(existing, message);
            return;
        }
        int index = stored.size();
        while (index > 0 && stored.get(index - 1).getMsgTime() > message.getMsgTime()) {
            index--;
        }
        int window = stored.size() - loaded;
        stored.add(index, message);
        loaded = index >= window ? loaded + 1 : stored.size() - index;
    }

    synchronized EMMessage getMessage(String msgId) {
        int index = indexOf(msgId);
        return index < 0 ? null : stored.get(index);
    }

    /** Keeps only the newest message in memory, as after opening the local store. */
    synchronized void unloadToLast() {
        loaded = Math.min(1, stored.size());
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < stored.size(); i++) {
            if (stored.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
