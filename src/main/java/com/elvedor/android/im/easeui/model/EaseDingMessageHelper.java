package com.elvedor.android.im.easeui.model;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps who has read the group messages that ask for read receipts ("ding" messages), per
 * conversation and message id, and forgets them with their message or conversation.
 */
public class EaseDingMessageHelper {
    private static final EaseDingMessageHelper INSTANCE = new EaseDingMessageHelper();
    private final Map<String, Map<String, List<String>>> readersByConversation = new HashMap<>();

    public static EaseDingMessageHelper get() {
        return INSTANCE;
    }

    public synchronized void delete(EMMessage message) {
        Map<String, List<String>> readers = readersByConversation.get(message.conversationId());
        if (readers != null) {
            readers.remove(message.getMsgId());
        }
    }

    public synchronized void delete(EMConversation conversation) {
        readersByConversation.remove(conversation.conversationId());
    }
}
