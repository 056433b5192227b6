/*
 * Moves a chat sender's group profile and purchased cosmetics (avatar frame, colored nickname,
 * chat bubble images and text colors) through IM messages, then applies them to chat views.
 * putUserInfoToMessageAttr packs an EaseGroupUserInfo, an EaseUserCommodityInfo and an
 * EaseGroupInfo into one JSON string. On the receiving side, parseMessageAttrUserInfo and
 * parseMsgAttrUserCommodityInfo read the profile half and the cosmetic half back from the
 * message's "IM_MESSAGE_ATTR_EXTENSION" string attribute. The view setters render those objects
 * with Glide and SpanUtils. setUserChatBubble chains the cosmetic parser, an asynchronous
 * bubble-drawable lookup and setChatTextRowContentColor, so the bubble and its text color are set
 * together inside the callback.
 */
package com.elvedor.android.im.easeui.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.elvedor.android.commonres.GroupRankBgSpan;
import com.elvedor.android.commonres.GroupRankColor;
import com.elvedor.android.commonres.UserActiveStoreUtil;
import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.easeui.domain.EaseEntityKt;
import com.elvedor.android.im.easeui.domain.EaseGroupInfo;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMMessage;

import io.galvafen.library.klog.KLog;
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform;
import io.galvafen.library.mvp.util.JsonElementHelper;
import io.galvafen.library.mvp.util.SpanUtils;
import io.galvafen.library.mvp.util.StringUtils;
import io.galvafen.library.mvp.util.UIUtils;

public class EaseUserUtils {
    static EaseUI.EaseUserProfileProvider userProvider = EaseUI.getInstance().getUserProfileProvider();

    
    /**
     * Looks a member up through the profile provider registered on EaseUI. It returns null for the
     * fixed id "556E5bCP5LqM", when no provider is registered, or when the provider has no match.
     * hxUserId must be non-null, because equals is called on it.
     */
    public static EaseGroupUserInfo getUserInfo(String groupId, String hxUserId) {
        EaseGroupUserInfo user = null;

        // This id is answered with null before the provider is consulted, so the provider is never
        // asked about it.
        if(hxUserId.equals("556E5bCP5LqM")) {
            return  null;
        }

        // read at each call: IM start sets the provider after this class may have loaded
        EaseUI.EaseUserProfileProvider userProvider = EaseUI.getInstance().getUserProfileProvider();
        // With no provider registered yet, user stays null and callers get no profile.
        if(userProvider != null)
            user = userProvider.getUser(groupId, hxUserId);

        return user;
    }

    /**
     * 将EaseGroupUserInfo和EaseUserCommodityInfo放入Message中去
     * @param groupUserInfo
     * @param userActiveStore
     * @param group
     * @return
     */
    public static String putUserInfoToMessageAttr(EaseGroupUserInfo groupUserInfo, EaseUserCommodityInfo userActiveStore, EaseGroupInfo group) {
        // A null groupUserInfo yields null rather than an empty JSON object. When it is non-null,
        // group must also be non-null, since its avatar and name are read without a check.
        if(groupUserInfo != null) {
            JsonObject messageAttrUserInfo = new JsonObject();
            messageAttrUserInfo.addProperty("hx_user_id", groupUserInfo.getHx_user_id());
            messageAttrUserInfo.addProperty("user_id", groupUserInfo.getUser_id());
            messageAttrUserInfo.addProperty("user_avatar", groupUserInfo.getUserAvatar());
            messageAttrUserInfo.addProperty("user_role", groupUserInfo.getUser_role());
            messageAttrUserInfo.addProperty("user_group_nickname", groupUserInfo.getUserGroupNickname());
            messageAttrUserInfo.addProperty("user_group_rank", groupUserInfo.getUserGroupRank());
            messageAttrUserInfo.addProperty("change_time", groupUserInfo.getChange_time());
            messageAttrUserInfo.addProperty("hx_group_id", groupUserInfo.getHx_group_id());
            // Group avatar and name pass through getNonNullString so the JSON always holds string
            // values for them.
            messageAttrUserInfo.addProperty("group_avatar", StringUtils.getNonNullString(group.getAvatar_group()));
            messageAttrUserInfo.addProperty("group_name", StringUtils.getNonNullString(group.getGroupname()));
            // With a store present, the avatar frame and nickname color come from the EaseEntityKt
            // helpers. The six bubble keys depend on whether the bubble has expired.
            if(userActiveStore != null) {
                messageAttrUserInfo.addProperty("avatar_box", EaseEntityKt.getActiveAvatarBox(userActiveStore));
                messageAttrUserInfo.addProperty("colorful_nick", EaseEntityKt.getActiveColorfulNick(userActiveStore));
                // An expired bubble writes all six bubble keys as empty strings. The parser then
                // substitutes its default colors, "#FFFFFF" for send and "#333333" for receive.
                if(EaseEntityKt.isChatBubbleExpired(userActiveStore)) {
                    messageAttrUserInfo.addProperty("chat_send_bubble_image", "");
                    messageAttrUserInfo.addProperty("chat_send_bubble_image_ios", "");
                    messageAttrUserInfo.addProperty("chat_send_bubble_color", "");
                    messageAttrUserInfo.addProperty("chat_receive_bubble_image", "");
                    messageAttrUserInfo.addProperty("chat_receive_bubble_image_ios", "");
                    messageAttrUserInfo.addProperty("chat_receive_bubble_color", "");
                } else {
                    messageAttrUserInfo.addProperty("chat_send_bubble_image", StringUtils.getNonNullString(userActiveStore.getChat_send_bubble_image()));
                    messageAttrUserInfo.addProperty("chat_send_bubble_image_ios", StringUtils.getNonNullString(userActiveStore.getChat_send_bubble_image_ios()));
                    messageAttrUserInfo.addProperty("chat_send_bubble_color", StringUtils.getNonNullString(userActiveStore.getChat_send_bubble_color()));
                    messageAttrUserInfo.addProperty("chat_receive_bubble_image", StringUtils.getNonNullString(userActiveStore.getChat_receive_bubble_image()));
                    messageAttrUserInfo.addProperty("chat_receive_bubble_image_ios", StringUtils.getNonNullString(userActiveStore.getChat_receive_bubble_image_ios()));
                    messageAttrUserInfo.addProperty("chat_receive_bubble_color", StringUtils.getNonNullString(userActiveStore.getChat_receive_bubble_color()));
                }
            } else {
                // Without a store, every cosmetic key is still written, as an empty string, so the
                // JSON carries the same key set in every non-null case. The _ios keys are written
                // here, but neither parse method reads them back.
                messageAttrUserInfo.addProperty("avatar_box", "");
                messageAttrUserInfo.addProperty("colorful_nick", "");
                messageAttrUserInfo.addProperty("chat_send_bubble_image", "");
                messageAttrUserInfo.addProperty("chat_send_bubble_image_ios", "");
                messageAttrUserInfo.addProperty("chat_send_bubble_color", "");
                messageAttrUserInfo.addProperty("chat_receive_bubble_image", "");
                messageAttrUserInfo.addProperty("chat_receive_bubble_image_ios", "");
                messageAttrUserInfo.addProperty("chat_receive_bubble_color", "");
            }
            // Produces compact JSON, for example
            // {"hx_user_id":"u1","user_id":"42",...,"avatar_box":"",...}. It is returned as-is for
            // the caller to attach to the message.
            return messageAttrUserInfo.toString();
        }
        return null;
    }

    /**
     * 解析Message中的头像框，昵称颜色，聊天背景颜色信息
     * @param message
     * @return
     */
    public static EaseUserCommodityInfo parseMsgAttrUserCommodityInfo(EMMessage message) {
        // Receipt, recall, rank-change, role-change and mute notices, plus messages from the fixed
        // id, carry no cosmetics, so null is returned for them. getFrom must be non-null for the
        // equality check.
        if (message.getBooleanAttribute("is_open_money_msg", false) ||
                message.getBooleanAttribute("message_recall", false) ||
                message.getBooleanAttribute("is_group_rank_msg", false) ||
                message.getBooleanAttribute("is_role_change_msg", false) ||
                message.getBooleanAttribute("is_mute_conversation_msg", false) ||
                message.getFrom().equals("556E5bCP5LqM")) {
            KLog.d("消息是红包回执消息，组织头衔消息, 撤回消息");
            return null;
        }
        // A missing attribute defaults to "", which takes the final else branch and returns null.
        String messageAttrUserInfo = message.getStringAttribute("IM_MESSAGE_ATTR_EXTENSION", "");
        if(!TextUtils.isEmpty(messageAttrUserInfo)) {
            JsonParser parser = new JsonParser();
            // Gson's parse throws JsonSyntaxException on malformed text. It is not caught here, so
            // it reaches the caller.
            JsonElement element = parser.parse(messageAttrUserInfo);
            JsonObject userCommodityInfo = JsonElementHelper.jsonObjectValue(element);
            // Input that yields no JSON object, such as a bare string or an array, ends here with
            // null.
            if (userCommodityInfo == null) {
                return null;
            }
            String hx_user_id = JsonElementHelper.stringValue(userCommodityInfo.get("hx_user_id"));
            String avatar_box = JsonElementHelper.stringValue(userCommodityInfo.get("avatar_box"));
            String colorful_nick = JsonElementHelper.stringValue(userCommodityInfo.get("colorful_nick"));
            String chat_send_bubble_image = JsonElementHelper.stringValue(userCommodityInfo.get("chat_send_bubble_image"));
            String chat_send_bubble_color = JsonElementHelper.stringValue(userCommodityInfo.get("chat_send_bubble_color"));
            String chat_receive_bubble_image = JsonElementHelper.stringValue(userCommodityInfo.get("chat_receive_bubble_image"));
            String chat_receive_bubble_color = JsonElementHelper.stringValue(userCommodityInfo.get("chat_receive_bubble_color"));
            // Empty or missing colors fall back to the same defaults setUserChatBubble uses.
            // Example: "chat_send_bubble_color":"" becomes "#FFFFFF" and a missing receive color
            // becomes "#333333".
            chat_send_bubble_color = TextUtils.isEmpty(chat_send_bubble_color) ? "#FFFFFF" : chat_send_bubble_color;
            chat_receive_bubble_color = TextUtils.isEmpty(chat_receive_bubble_color) ? "#333333" : chat_receive_bubble_color;

            // Only the sender id, avatar frame, nickname color and the non-iOS bubble fields are
            // copied. The _ios entries written by putUserInfoToMessageAttr stay unread.
            EaseUserCommodityInfo userActiveStore = new EaseUserCommodityInfo();
            userActiveStore.setAvatar_box(avatar_box);
            userActiveStore.setColorful_nick(colorful_nick);
            userActiveStore.setChat_send_bubble_image(chat_send_bubble_image);
            userActiveStore.setChat_send_bubble_color(chat_send_bubble_color);
            userActiveStore.setChat_receive_bubble_image(chat_receive_bubble_image);
            userActiveStore.setChat_receive_bubble_color(chat_receive_bubble_color);
            userActiveStore.setHx_user_id(hx_user_id);
            return userActiveStore;
        } else {
            return null;
        }
    }
    
    /**
     * Uses the same skip list and the same JSON attribute as parseMsgAttrUserCommodityInfo, but
     * builds the profile half: ids, group name and avatar, nickname, rank, role and change time.
     */
    public static EaseGroupUserInfo parseMessageAttrUserInfo(EMMessage message) {
        if (message.getBooleanAttribute("is_open_money_msg", false) ||
                message.getBooleanAttribute("message_recall", false) ||
                message.getBooleanAttribute("is_group_rank_msg", false) ||
                message.getBooleanAttribute("is_role_change_msg", false) ||
                message.getBooleanAttribute("is_mute_conversation_msg", false) ||
                message.getFrom().equals("556E5bCP5LqM")) {
            KLog.d("消息是红包回执消息，组织头衔消息, 撤回消息");
            return null;
        }
        String messageAttrUserInfo = message.getStringAttribute("IM_MESSAGE_ATTR_EXTENSION", "");
        if(!TextUtils.isEmpty(messageAttrUserInfo)) {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(messageAttrUserInfo);
            JsonObject userInfo = JsonElementHelper.jsonObjectValue(element);
            if (userInfo == null) {
                return null;
            }
            String hx_group_id = JsonElementHelper.stringValue(userInfo.get("hx_group_id"));
            String hx_user_id = JsonElementHelper.stringValue(userInfo.get("hx_user_id"));
            String group_avatar = JsonElementHelper.stringValue(userInfo.get("group_avatar"));
            String group_name = JsonElementHelper.stringValue(userInfo.get("group_name"));
            String user_id = JsonElementHelper.stringValue(userInfo.get("user_id"));
            String user_avatar = JsonElementHelper.stringValue(userInfo.get("user_avatar"));
            String user_group_nickname = JsonElementHelper.stringValue(userInfo.get("user_group_nickname"));
            String user_group_rank = JsonElementHelper.stringValue(userInfo.get("user_group_rank"));
            String user_role = JsonElementHelper.stringValue(userInfo.get("user_role"));
            Long change_time = JsonElementHelper.longValue(userInfo.get("change_time"));
            // A missing or non-numeric change_time becomes 0, so setChange_time never receives
            // null.
            change_time = change_time == null ? Long.valueOf(0) : change_time;



            EaseGroupUserInfo user = new EaseGroupUserInfo();
            user.setHx_user_id(hx_user_id);
            user.setUser_id(user_id);
            user.setUserGroupNickname(user_group_nickname);
            user.setUserAvatar(user_avatar);
            user.setUserGroupRank(user_group_rank);
            user.setHx_group_id(hx_group_id);
            user.setAvatar_group(group_avatar);
            user.setGroupname(group_name);
            user.setUser_role(user_role);
            user.setChange_time(change_time);
            // The uuid is generated only after every field is set, so generateUuid sees the final
            // values. Moving this above the setters would hash an incomplete object.
            String uuid = EaseEntityKt.generateUuid(user);
            user.setUuid(uuid);
            return user;
        } else {
            return null;
        }
    }

    /**
     * 设置用户头像装饰
     * @param context
     * @param userActiveStore
     * @param avatarBoxView
     */
    public static void setUserAvatarBox(Context context, EaseUserCommodityInfo userActiveStore, ImageView avatarBoxView) {
        // A null store leaves the frame view untouched, keeping whatever visibility and image it
        // already had.
        if(userActiveStore == null)
            return;
        if(avatarBoxView != null) {
            if(!TextUtils.isEmpty(userActiveStore.getAvatar_box())) {
                avatarBoxView.setVisibility(View.VISIBLE);
                Glide.with(context).load(userActiveStore.getAvatar_box()).into(avatarBoxView);
            }else {
                // INVISIBLE rather than GONE keeps the frame's layout space, so the avatar does
                // not shift when no frame is owned.
                avatarBoxView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public static void setUserAvatar(Context context, EaseGroupUserInfo user, ImageView imageView){
        // Only a non-null URL is loaded, showing the default avatar while loading and on error. A
        // null user or URL loads the default drawable directly. Both paths center-crop and then
        // circle-crop.
        if(user != null && user.getUserAvatar() != null){
            Glide.with(context).load(user.getUserAvatar())
                    .transform(new CenterCrop(), new GlideCircleTransform())
                    .placeholder(R.drawable.ease_default_user_avatar)
                    .error(R.drawable.ease_default_user_avatar)
                    .into(imageView);
        } else {
            Glide.with(context).load(R.drawable.ease_default_user_avatar)
                    .transform(new CenterCrop(), new GlideCircleTransform())
                    .into(imageView);
        }
    }

    /**
     * 设置用户组织的排位和昵称，带彩色昵称特赦
     * @param userActiveStore
     * @param user
     * @param nickNameView
     */
    public static void setUserRankAndGroupNick(EaseUserCommodityInfo userActiveStore, EaseGroupUserInfo user, TextView nickNameView) {
        if (nickNameView != null) {
            if (user != null) {
                String nick;
                // The group nickname wins even when it is empty, so the user_id fallback applies
                // only to null. Example: nickname "" with user_id "42" gives "" and then "-",
                // while nickname null with user_id "42" gives "42".
                if (user.getUserGroupNickname() != null) {
                    nick = user.getUserGroupNickname();
                } else {
                    nick = user.getUser_id();
                }
                if (nick == null || nick.length() == 0)
                    nick = "-";
                int nickColor = UIUtils.getColor(R.color.common_text_primary);
                // Whenever a store is given, its colorful_nick replaces the default primary color.
                // What an empty value maps to is decided by parseColorfulNickToIntColor.
                if(userActiveStore != null) {
                    nickColor = UserActiveStoreUtil.parseColorfulNickToIntColor(userActiveStore.getColorful_nick());
                }
                // A non-empty rank is drawn first at 12 (the true flag marks dp units), followed
                // by the nickname. Only the nickname gets nickColor.
                if(!TextUtils.isEmpty(user.getUserGroupRank())) {
                    SpanUtils spanUtils = new SpanUtils();
                    spanUtils.append(GroupRankColor.formatRankSpace(StringUtils.getNonNullString(user.getUserGroupRank()))).setFontSize(12, true);
                    // Roles are checked in the order owner, manager, member. Any other role still
                    // shows the rank text, but with no rounded background.
                    if (EaseEntityKt.isOwner(user)) {
                        spanUtils.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Owner, 1));
                    } else if(EaseEntityKt.isManager(user)) {
                        spanUtils.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Manager, 1));
                    } else if (EaseEntityKt.isMember(user)) {
                        spanUtils.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Member, 1));
                    }
                    spanUtils.append(nick)
                            .setForegroundColor(nickColor);
                    nickNameView.setText(spanUtils.create());
                } else {
                    nickNameView.setText(new SpanUtils().append(nick).setForegroundColor(nickColor).create());
                }
            } else {
                // A null user clears the text, so a reused row does not keep a previous sender's
                // name.
                nickNameView.setText("");
            }
        }
    }

    /**
     * 用户聊天气泡
     * @param bubbleView
     * @param message
     */
    public static void setUserChatBubble(View bubbleView, TextView msgTextView, EMMessage message) {
        // 消息是打开收款方式通知，组织排位消息, 撤回消息
        if (message.getBooleanAttribute("is_open_money_msg", false) ||
                message.getBooleanAttribute("is_money_msg", false) ||
                message.getBooleanAttribute("message_recall", false) ||
                message.getBooleanAttribute("is_group_rank_msg", false) ||
                message.getBooleanAttribute("is_role_change_msg", false) ||
                message.getBooleanAttribute("is_mute_conversation_msg", false)) {
            KLog.d("消息是红包回执消息，组织头衔消息, 撤回消息");
            return;
        }
        // Image, video, location and file messages keep their existing background. Only text-like
        // rows get custom bubbles.
        if (message.getType() == EMMessage.Type.IMAGE || message.getType() == EMMessage.Type.VIDEO ||
                message.getType()  == EMMessage.Type.LOCATION || message.getType() == EMMessage.Type.FILE)
            return;
        // This also returns null for the fixed sender id and for messages without the extension.
        // In those cases the bubble and text color are left as they were.
        final EaseUserCommodityInfo userActiveStore = parseMsgAttrUserCommodityInfo(message);
        if(userActiveStore == null)
            return;
        // Sent messages keep their current background until the callback runs. Received messages
        // are first reset to the default at the next branch.
        if(message.direct() == EMMessage.Direct.SEND) {
            UserActiveStoreUtil.getChatSendBubbleDrawable(
                    bubbleView.getContext(),
                    userActiveStore.getChat_send_bubble_image(),
                    drawable -> {
                        // A null drawable means no custom bubble could be obtained. The default
                        // bubble and its matching text color, "#FFFFFF", are applied together.
                        if(drawable != null) {
                            bubbleView.setBackground(drawable);
                            setChatTextRowContentColor(msgTextView, userActiveStore.getChat_send_bubble_color());
                        } else {
                            bubbleView.setBackgroundResource(R.drawable.pp_bubble_send_default);
                            setChatTextRowContentColor(msgTextView, "#FFFFFF");
                        }
                        // The callback must return a value, and nothing in this code uses it, so
                        // null is returned.
                        return null;
                    });
        } else {
            // Resetting before the asynchronous lookup stops a reused row from showing another
            // message's custom receive bubble while it waits.
            bubbleView.setBackgroundResource(R.drawable.pp_bubble_receive_default);
            UserActiveStoreUtil.getChatReceiveBubbleDrawable(
                    bubbleView.getContext(),
                    userActiveStore.getChat_receive_bubble_image(),
                    drawable -> {
                // As with sending, the custom drawable is paired with the stored receive color,
                // and the fallback pairs the default bubble with "#333333".
                if(drawable != null) {
                    bubbleView.setBackground(drawable);
                    setChatTextRowContentColor(msgTextView, userActiveStore.getChat_receive_bubble_color());
                } else {
                    bubbleView.setBackgroundResource(R.drawable.pp_bubble_receive_default);
                    setChatTextRowContentColor(msgTextView, "#333333");
                }
                return null;
            });
        }
    }

    /**
     * Applies a "#RRGGBB"-style color to the message text. A null view or an empty color changes
     * nothing.
     */
    private static void setChatTextRowContentColor(TextView msgTextView, String rowColor) {
        if(msgTextView != null) {
            if (TextUtils.isEmpty(rowColor))
                return;
            // The current colors are saved before parsing so they can be set back if the value is
            // rejected.
            ColorStateList colorStateList = msgTextView.getTextColors();
            try {
                // Color.parseColor throws IllegalArgumentException on unknown input such as "abc".
                // The catch then restores the saved colors, leaving the text as it was.
                msgTextView.setTextColor(Color.parseColor(rowColor));
            } catch (Exception e) {
                msgTextView.setTextColor(colorStateList);
            }
        }
    }
}
