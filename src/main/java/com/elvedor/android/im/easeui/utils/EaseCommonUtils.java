/*
 * Static helpers for the chat UI. Some are stateless checks and lookups: network and storage
 * state, the top activity, and the conversation type for an int code. Others work on messages:
 * building a big-expression text message and making a one-line preview text for the conversation
 * list. The pin and mute helpers share one pattern. They parse the conversation's ext field JSON
 * into EMConversationExtField, read or change a single flag, and write the whole object back as
 * JSON, so setting one flag keeps the other as it was.
 */
package com.elvedor.android.im.easeui.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EMConversationExtField;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import io.galvafen.library.klog.KLog;
import io.galvafen.library.mvp.util.GsonUtils;

import java.util.List;

public class EaseCommonUtils {
    private static final String TAG = "CommonUtils";

    /**
     * check if network connected
     *
     * @param context
     * @return
     */
    public static boolean isNetWorkConnected(Context context) {
        // A null context, no active network, or a network that is available but not connected all
        // give false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable() && mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * check if sdcard exist
     *
     * @return
     */
    public static boolean isSdcardExist() {
        // True only in the fully mounted state; read-only or removed storage gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * create a single emoji message
     *
     * @param to      the other side which you chat to
     * @param content
     * @param id      the expression icon path
     * @return
     */
    public static EMMessage createExpressionMessage(String to, String content, String id) {
        // An ordinary text message whose text is the content; the big-expression attribute is what
        // getMessageDigest checks to tell it apart.
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, to);
        // The path attribute is set only when an id is given, while the big-expression flag is
        // always set.
        if (id != null) {
            emMessage.setAttribute("em_expression_path", id);
        }
        emMessage.setAttribute("em_is_big_expression", true);
        return emMessage;
    }

    /**
     * Each known type maps to a localized label, and a text message maps to its own body,
     * sometimes with a prefix. Types without a case log an error and return an empty string.
     */
    public static String getMessageDigest(EMMessage message, Context context) {
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // 位置消息
                // A received location returns early with the label formatted by the sender's id; a
                // sent one uses a fixed prefix.
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    digest = getString(context, R.string.location_recv);
                    digest = String.format(digest, message.getFrom());
                    return digest;
                } else {
                    digest = getString(context, R.string.location_prefix);
                }
                break;
            case IMAGE: // 图片消息
                digest = getString(context, R.string.picture);
                break;
            case VOICE: // 语音消息
                digest = getString(context, R.string.voice_prefix);
                break;
            case VIDEO: // 视频消息
                digest = getString(context, R.string.video);
                break;
            case TXT: // 文本消息
                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                    // Flags are checked in the order voice call, video call, big expression, and
                    // the first true one wins. A call message gives its label followed by the
                    // body. A big expression keeps its body unless the body is empty, in which
                    // case it falls back to the dynamic expression label.
                    if (message.getBooleanAttribute("is_voice_call", false)) {
                        digest = getString(context, R.string.voice_call) + digest;
                    } else if (message.getBooleanAttribute("is_video_call", false)) {
                        digest = getString(context, R.string.video_call) + digest;
                    } else if (message.getBooleanAttribute("em_is_big_expression", false)) {
                        digest = !TextUtils.isEmpty(digest) ?
                                digest :
                                    getString(context, R.string.dynamic_expression);
                    }
                break;
            case FILE: // 普通文件消息
                digest = getString(context, R.string.file);
                break;
            default:
                KLog.e(TAG, "error, unknow type");
                return "";
        }

        return digest;
    }
     /**
      * Package-private shortcut for reading a string resource through the context.
      */
     static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
    /**
     * get top activity
     *
     * @param context
     * @return
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single task and returns the class name of its top activity. It returns ""
        // when the list is null or empty.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            // Gives the fully qualified class name of that task's top activity.
            return (runningTaskInfos.get(0).topActivity).getClassName();
        } else {
            return "";
        }
    }


    public static EMConversation.EMConversationType getConversationType(int type) {
        // 1: single chat, 2: group chat, otherwise chat room
        if (type == 1) {
            return EMConversation.EMConversationType.Chat;
        } else if (type == 2) {
            return EMConversation.EMConversationType.GroupChat;
        } else {
            return EMConversation.EMConversationType.ChatRoom;
        }
    }

    /**
     * check the message if is silent message
     *
     * @param message
     * @return boolean true mean is silent message,the ui should not show
     * notification when receive it, or false otherwise
     *
     */
    public static boolean isSilentMessage(EMMessage message) {
        // A message without the attribute counts as not silent.
        return message.getBooleanAttribute("em_ignore_notification", false);
    }

    /**
     * @param conversation
     * @return whether it is top conversation
     */
    public static boolean isTopConversation(EMConversation conversation) {
        // If parsing yields no object, the conversation is treated as not on top.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField != null) {
            return conversationExtField.isTop();
        }
        return false;
    }

    /**
     * set conversation top
     *
     * @param conversation
     */
    public static void setConversationToTop(EMConversation conversation) {
        // Starts from a fresh field object when nothing can be parsed, so the first pin creates
        // the JSON.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField == null) {
            conversationExtField = new EMConversationExtField();
        }
        conversationExtField.setTop(true);

        conversation.setExtField(GsonUtils.toJson(conversationExtField));
    }

    /**
     * unset conversation top
     *
     * @param conversation
     */
    public static void unsetConversationToTop(EMConversation conversation) {
        // Same read-modify-write as setConversationToTop, so unsetting on a conversation with no
        // ext data still writes an object with top set to false.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField == null) {
            conversationExtField = new EMConversationExtField();
        }
        conversationExtField.setTop(false);
        conversation.setExtField(GsonUtils.toJson(conversationExtField));
    }

    /**
     * @param conversation
     * @return whether the conversation is muted
     */
    public static boolean isMutableConversation(EMConversation conversation) {
        // Same parse as isTopConversation but reads the mutable flag; when nothing can be parsed
        // the answer is false.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField != null) {
            return conversationExtField.isMutable();
        }
        return false;
    }

    /**
     * mute the conversation
     *
     * @param conversation
     */
    public static void setConversationToMute(EMConversation conversation) {
        // Writes back the whole object, so the top flag is kept.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField == null) {
            conversationExtField = new EMConversationExtField();
        }
        conversationExtField.setMutable(true);
        conversation.setExtField(GsonUtils.toJson(conversationExtField));
    }

    /**
     * unmute the conversation
     *
     * @param conversation
     */
    public static void unsetConversationToMute(EMConversation conversation) {
        // Mirror of setConversationToMute; data that cannot be parsed is replaced by a fresh
        // object with mutable set to false.
        EMConversationExtField conversationExtField = GsonUtils.fromJson(conversation.getExtField(),
                EMConversationExtField.class);
        if (conversationExtField == null) {
            conversationExtField = new EMConversationExtField();
        }
        conversationExtField.setMutable(false);
        conversation.setExtField(GsonUtils.toJson(conversationExtField));
    }

}
