package com.elvedor.android.im.easeui.model;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the groups holding an unread message that mentions the signed-in user: a group message
 * whose "em_at_list" attribute is "ALL" or a JSON array with the user's IM id.
 */
public class EaseAtMessageHelper {
    private static final EaseAtMessageHelper INSTANCE = new EaseAtMessageHelper();
    private final Set<String> atMeGroups = new HashSet<>();

    public static EaseAtMessageHelper get() {
        return INSTANCE;
    }

    public boolean isAtMeMsg(EMMessage message) {
        String currentUser = EMClient.getInstance().getCurrentUser();
        if (message.getChatType() != EMMessage.ChatType.GroupChat || message.getFrom() == null
                || message.getFrom().equals(currentUser)) {
            return false;
        }
        String atList = message.getStringAttribute("em_at_list", null);
        if (atList == null) {
            return false;
        }
        if (atList.toUpperCase().equals("ALL")) {
            return true;
        }
        try {
            JSONArray users = new JSONArray(atList);
            for (int i = 0; i < users.length(); i++) {
                if (users.getString(i).equals(currentUser)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /** Records the groups of the messages that mention the user. */
    public synchronized void parseMessages(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            if (isAtMeMsg(message)) {
                atMeGroups.add(message.conversationId());
            }
        }
    }

    public synchronized boolean hasAtMeMsg(String groupId) {
        return atMeGroups.contains(groupId);
    }

    public synchronized void removeAtMeGroup(String groupId) {
        atMeGroups.remove(groupId);
    }
}
