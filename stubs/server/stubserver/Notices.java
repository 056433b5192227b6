package stubserver;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.IMServer;
import com.hyphenate.exceptions.HyphenateException;

/**
 * The backend's system notices: each goes to the user's IM account as a single-chat TXT message,
 * as the app's IM listener reads them (README, IM stand-in): the attribute notification_type names
 * the kind, and hx_group_id, hx_user_id and user_nickname the group and user it concerns, where it
 * concerns one. Each kind has its own sender, so each kind is one conversation in the IM tab. The
 * endpoints (and the methods for what the backend's other side does) call send.
 */
public final class Notices {
    public static final String ORG = "org", ORG_APPLIER = "org_applier", FREEZE = "freeze", SHOP = "shop",
            FRIEND = "friend", WITHDRAW = "withdraw", REFUND = "refund", SYS = "sys", UPGRADE = "upgrade";

    private Notices() {
    }

    /** The IM id that sends the notices of a kind. */
    public static String sender(String type) {
        return "notice_" + type;
    }

    /** A notice of a kind that concerns no group or user. */
    public static void send(String toHxUser, String type, String text) {
        send(toHxUser, type, text, null, null, null);
    }

    /** A notice of a kind; the group and user it concerns may be null. */
    public static void send(String toHxUser, String type, String text, String hxGroupId, String hxUserId, String userNickname) {
        EMMessage message = EMMessage.createTxtSendMessage(text, toHxUser);
        message.setFrom(sender(type));
        message.setMsgTime(System.currentTimeMillis());
        message.setAttribute("notification_type", type);
        if (hxGroupId != null) {
            message.setAttribute("hx_group_id", hxGroupId);
        }
        if (hxUserId != null) {
            message.setAttribute("hx_user_id", hxUserId);
        }
        if (userNickname != null) {
            message.setAttribute("user_nickname", userNickname);
        }
        try {
            IMServer.getInstance().send(message, false);
        } catch (HyphenateException e) {
            throw new IllegalStateException("notice to " + toHxUser + " not sent: " + e.getMessage(), e);
        }
    }
}
