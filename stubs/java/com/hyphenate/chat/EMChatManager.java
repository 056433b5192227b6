package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the IM SDK stand-in: the signed-in user's conversations (a local store kept in memory per
 * user for the life of the app), sending through the IM server and the message listeners.
 */
public class EMChatManager {
    /** A sent message can be recalled this long. */
    static final long RECALL_LIMIT_MILLIS = 120_000;

    private final EMClient client;
    private final Map<String, Map<String, EMConversation>> storesByUser = new Hashtable<>();
    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /** The signed-in user's conversations by id (an empty map when nobody is signed in). */
    public Map<String, EMConversation> getAllConversations() {
        String user = client.getCurrentUser();
        if (user == null) {
            return new Hashtable<>();
        }
        return storesByUser.computeIfAbsent(user, k -> new Hashtable<>());
    }

    /** The signed-in user's stored message with this id, or null. */
    public EMMessage getMessage(String msgId) {
        Map<String, EMConversation> conversations = getAllConversations();
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                EMMessage message = conversation.getMessage(msgId);
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The conversation with id, made empty when it doesn't exist yet. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        return getConversation(id, type, true);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        Map<String, EMConversation> conversations = getAllConversations();
        synchronized (conversations) {
            EMConversation conversation = conversations.get(id);
            if (conversation == null && createIfNotExists) {
                conversation = new EMConversation(id, type);
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    public boolean deleteConversation(String id, boolean deleteMessages) {
        EMConversation conversation = getAllConversations().remove(id);
        if (conversation != null && deleteMessages) {
            conversation.clearAllMessages();
        }
        return conversation != null;
    }

    /** Opens the local store: every conversation keeps only its newest message in memory. */
    public void loadAllConversations() {
        for (EMConversation conversation : new ArrayList<>(getAllConversations().values())) {
            conversation.unloadToLast();
        }
    }

    /** Stores a message locally without sending it. */
    public void saveMessage(EMMessage message) {
        conversationOf(message).insert(message);
    }

    /** Stores the changed message in place of the stored one with its id. */
    public void updateMessage(EMMessage message) {
        EMConversation conversation = getAllConversations().get(message.conversationId());
        if (conversation != null && conversation.getMessage(message.getMsgId()) != null) {
            conversation.insert(message);
        }
    }

    /**
     * Sends through the IM server on the SDK's thread; the message's status callback hears the end.
     * A command is delivered but not stored; any other message is stored in its conversation.
     */
    public void sendMessage(EMMessage message) {
        message.setStatus(EMMessage.Status.INPROGRESS);
        message.setMsgTime(System.currentTimeMillis());
        if (message.getType() != EMMessage.Type.CMD) {
            saveMessage(message);
        }
        client.execute(() -> {
            EMCallBack callback = message.getMessageStatusCallback();
            try {
                if (client.getCurrentUser() == null) {
                    throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
                }
                message.setFrom(client.getCurrentUser());
                IMServer.getInstance().send(message, true);
                message.setStatus(EMMessage.Status.SUCCESS);
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (HyphenateException e) {
                message.setStatus(EMMessage.Status.FAIL);
                if (callback != null) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                }
            }
        });
    }

    /** Recalls a message the user sent less than two minutes ago: gone here and at its receivers. */
    public void recallMessage(EMMessage message) throws HyphenateException {
        if (message.direct() != EMMessage.Direct.SEND || message.status() != EMMessage.Status.SUCCESS) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "only a sent message can be recalled");
        }
        if (System.currentTimeMillis() - message.getMsgTime() > RECALL_LIMIT_MILLIS) {
            throw new HyphenateException(EMError.MESSAGE_RECALL_TIME_LIMIT, "recall time limit exceeded");
        }
        IMServer.getInstance().recall(message);
        EMConversation conversation = getAllConversations().get(message.conversationId());
        if (conversation != null) {
            conversation.removeMessage(message.getMsgId());
        }
    }

    /**
     * Fetches a file message's attachment (a file: or http address) to its local path on the SDK's
     * thread; the status callback hears the end (EMError.FILE_NOT_FOUND when the file is no longer served).
     */
    public void downloadAttachment(EMMessage message) {
        client.execute(() -> {
            EMCallBack callback = message.getMessageStatusCallback();
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            try {
                File local = new File(body.getLocalUrl());
                if (!local.exists()) {
                    File parent = local.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (InputStream in = URI.create(body.getRemoteUrl()).toURL().openStream()) {
                        Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                if (callback != null) {
                    callback.onProgress(100, null);
                    callback.onSuccess();
                }
            } catch (IOException | IllegalArgumentException e) {
                if (callback != null) {
                    callback.onError(EMError.FILE_NOT_FOUND, "file expired");
                }
            }
        });
    }

    /** Messages from the server: commands go to the listeners only, the rest are stored first. */
    void onReceived(List<EMMessage> messages) {
        List<EMMessage> commands = new ArrayList<>();
        List<EMMessage> others = new ArrayList<>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.CMD) {
                commands.add(message);
            } else {
                saveMessage(message);
                others.add(message);
            }
        }
        for (EMMessageListener listener : messageListeners) {
            if (!others.isEmpty()) {
                listener.onMessageReceived(others);
            }
            if (!commands.isEmpty()) {
                listener.onCmdMessageReceived(commands);
            }
        }
    }

    void onRecalled(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            EMConversation conversation = getAllConversations().get(message.conversationId());
            if (conversation != null) {
                conversation.removeMessage(message.getMsgId());
            }
        }
        for (EMMessageListener listener : messageListeners) {
            listener.onMessageRecalled(messages);
        }
    }

    private EMConversation conversationOf(EMMessage message) {
        EMConversation.EMConversationType type;
        switch (message.getChatType()) {
            case GroupChat:
                type = EMConversation.EMConversationType.GroupChat;
                break;
            case ChatRoom:
                type = EMConversation.EMConversationType.ChatRoom;
                break;
            default:
                type = EMConversation.EMConversationType.Chat;
        }
        return getConversation(message.conversationId(), type, true);
    }
}
