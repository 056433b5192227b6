/*
 * Binds each EMConversation to a recent-conversation row in a RecyclerView list, starting from an
 * empty item list. convert fills a row in stages: the background from the pinned state, then the
 * avatar and title, then the unread badge, then the preview text, time and send-failure icon from
 * the last message. Group chats take their avatar and title from stored group info; when none is
 * stored, the values are parsed from the last message and saved back. One-to-one chats take them
 * from the notification type of the last message. An optional EaseConversationListHelper, set with
 * setConversationListHelper, can supply preview text that replaces the built-in formatting.
 */
package com.elvedor.android.im.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.elvedor.android.commonres.GroupRankBgSpan;
import com.elvedor.android.commonres.GroupRankColor;
import com.elvedor.android.commonres.UserActiveStoreUtil;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.im.R;
import com.elvedor.android.im.domain.IMNotificationType;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.domain.EaseEntityKt;
import com.elvedor.android.im.easeui.domain.EaseGroupInfo;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo;
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.im.easeui.utils.EaseDateUtils;
import com.elvedor.android.im.easeui.utils.EaseSmileUtils;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import io.galvafen.library.mvp.glide.transform.GlideCircleTransform;
import io.galvafen.library.mvp.util.SpanUtils;
import io.galvafen.library.mvp.util.UIUtils;
import io.library.android.adapter.LQRAdapterForRecyclerView;
import io.library.android.adapter.LQRViewHolderForRecyclerView;

import java.util.ArrayList;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class IMRecentConversationAdapter extends LQRAdapterForRecyclerView<EMConversation> {
    private Context mContext;

    /**
     * Optional hook. While it is null, the preview is always built from the last message's digest.
     */
    private EaseConversationListHelper cvsListHelper;

    public void setConversationListHelper(EaseConversationListHelper helper) {
        cvsListHelper = helper;
    }

    public IMRecentConversationAdapter(Context mContext) {
        super(mContext, new ArrayList<>(), R.layout.im_rv_item_recent_message);
        this.mContext = mContext;
    }

    /**
     * Rows are recycled, so every view is set in both its shown and hidden state on each call. A
     * branch that skipped a setter would leave data from another conversation on screen.
     */
    @Override
    public void convert(final LQRViewHolderForRecyclerView helper, EMConversation data, final int position) {
        final TextView tv_name = helper.getView(R.id.tv_name);
        final TextView tvMessage = helper.getView(R.id.tv_message);
        TextView tvTime = helper.getView(R.id.tv_time);
        final ImageView iv_avatar = helper.getView(R.id.iv_avatar);
        ImageView ivMsgState = helper.getView(R.id.iv_msg_state);
        TextView tvMentioned = helper.getView(R.id.tv_mentioned);
        TextView tvUnreadCount = helper.getView(R.id.tv_unread_count);

        // 置顶
        if (EaseCommonUtils.isTopConversation(data)) {
            helper.setBackgrounResource(R.id.ease_chat_list_item, R.drawable.im_mm_listitem_top);
        } else {
            helper.setBackgrounResource(R.id.ease_chat_list_item, R.drawable.im_mm_listitem);
        }
        // 头像及昵称
        final String hxUserId = data.conversationId();
        if (data.getType() == EMConversation.EMConversationType.GroupChat) {
            // The mention badge appears only for group chats that EaseAtMessageHelper reports an
            // @-me message for.
            if (EaseAtMessageHelper.get().hasAtMeMsg(hxUserId)) {
                tvMentioned.setVisibility(View.VISIBLE);
            } else {
                tvMentioned.setVisibility(View.GONE);
            }
            // 群聊天
            EaseRealmHelper.queryEaseGroupInfoById(hxUserId, new Function1<EaseGroupInfo, Unit>() {
                @Override
                public Unit invoke(EaseGroupInfo info) {
                    // A stored group record takes priority. Only when none exists is the last
                    // message parsed, and that result is saved so that later binds find the
                    // record.
                    if (info != null) {
                        // 本地已保存,不需要再保存
                        Glide.with(helper.getContext())
                                .load(info.getAvatar_group())
                                .placeholder(R.drawable.ease_default_groups_avatar)
                                .error(R.drawable.ease_default_groups_avatar)
                                .transform(new CenterCrop(), new GlideCircleTransform())
                                .into(iv_avatar);
                        tv_name.setText(info.getGroupname());
                    } else {
                        // 本地没有存, 从EMMessage中解析出Group相关数据, 并保存到本地
                        try {
                            // Any exception from parsing the last message's attributes ends in the
                            // same placeholder avatar and empty title as a null result.
                            EaseGroupUserInfo userInfo = EaseUserUtils.parseMessageAttrUserInfo(data.getLastMessage());
                            if (userInfo != null) {
                                Glide.with(helper.getContext())
                                        .load(userInfo.getAvatar_group())
                                        .placeholder(R.drawable.ease_default_groups_avatar)
                                        .error(R.drawable.ease_default_groups_avatar)
                                        .transform(new CenterCrop(), new GlideCircleTransform())
                                        .into(iv_avatar);
                                tv_name.setText(userInfo.getGroupname());
                                // 存入
                                EaseGroupInfo entity = new EaseGroupInfo();
                                // Only the group id, avatar and name are copied into the saved
                                // record.
                                entity.setHx_group_id(hxUserId);
                                entity.setAvatar_group(userInfo.getAvatar_group());
                                entity.setGroupname(userInfo.getGroupname());
                                EaseRealmHelper.saveOrUpdateEaseGroupInfo(entity);
                            } else {
                                iv_avatar.setImageResource(R.drawable.common_circle_image_loading);
                                tv_name.setText("");
                            }
                        } catch (Exception e) {
                            iv_avatar.setImageResource(R.drawable.common_circle_image_loading);
                            tv_name.setText("");
                        }
                    }
                    // Returning null satisfies the Kotlin Unit return type when the function is
                    // written in Java.
                    return null;
                }
            });
        } else {
            // Hidden explicitly, because a recycled group row may have left the mention badge
            // visible.
            tvMentioned.setVisibility(View.GONE);
            // 单聊天从EMMessage获取 系统消息title & icon
            EMMessage msg = data.getLastMessage();
            if (msg != null) {
                // A null type, meaning the last message maps to no notification type, gets the
                // loading placeholder and an empty title.
                IMNotificationType notificationType = IMNotificationType.parseValueToNotificationType(msg);
                if (notificationType == null) {
                    iv_avatar.setImageResource(R.drawable.common_circle_image_loading);
                    tv_name.setText("");
                } else {
                    // The icon is an int boxed to Integer, which Glide loads as a drawable
                    // resource id rather than as a URL.
                    Glide.with(helper.getContext())
                            .load(Integer.valueOf(notificationType.messageNotificationIcon()))
                            .transform(new CenterCrop(), new GlideCircleTransform())
                            .into(iv_avatar);
                    tv_name.setText(notificationType.messageNotificationTitle());
                }
            } else {
                iv_avatar.setImageResource(R.drawable.common_circle_image_loading);
                tv_name.setText("");
            }
        }

        // 未读消息提示
        if (data.getUnreadMsgCount() > 0) {
            // The raw count is shown with no cap; for example, 120 unread messages shows "120".
            tvUnreadCount.setText(String.valueOf(data.getUnreadMsgCount()));
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the badge's space in the layout when the count is
            // zero.
            tvUnreadCount.setVisibility(View.INVISIBLE);
        }

        // 最后一条消息内容
        if (data.getAllMsgCount() != 0) {
            // 把最后一条消息的内容作为item的message内容
            EMMessage lastMessage = data.getLastMessage();
            // Any non-null text from the helper overrides both built-in formats; a null result
            // falls back to them.
            CharSequence content = null;
            if (cvsListHelper != null) {
                content = cvsListHelper.onSetItemSecondaryText(lastMessage);
            }

            // 文字展示
            if (content != null) {
                tvMessage.setText(content);
            } else if(data.getType() == EMConversation.EMConversationType.GroupChat) {
                // 群聊,在消息前显示昵称
                SpanUtils span = new SpanUtils();
                // 昵称显示群聊昵称
                EaseGroupUserInfo userInfo = EaseUserUtils.parseMessageAttrUserInfo(lastMessage);
                // When no sender info can be parsed, the preview is the message digest alone, with
                // no name prefix.
                if (userInfo != null) {
                    String userId = userInfo.getUserGroupNickname();
                    String userName = APIDataHelper.getNonNullString(userId, "");
                    // When the message's sender id equals the parsed group nickname, the name is
                    // blanked and only ":" precedes the text. A null nickname has already become
                    // "".
                    if (lastMessage.getFrom().equals(userName)) {
                        // 自己发的
                        userName = "";
                    }
                    // 获取颜色
                    int color = UIUtils.getColor(R.color.common_text_primary);
                    // The name colour defaults to common_text_primary, and a commodity record in
                    // the message attributes overrides it with its parsed colorful-nick colour.
                    EaseUserCommodityInfo commodity = EaseUserUtils.parseMsgAttrUserCommodityInfo(lastMessage);
                    // 优先获取
                    if (commodity != null) {
                        color = UserActiveStoreUtil.parseColorfulNickToIntColor(commodity.getColorful_nick());
                    }
                    // 用户职位
                    String rank = userInfo.getUserGroupRank();
                    // Without a rank, the prefix is just the name and a colon. For example,
                    // nickname X gives "X:" directly followed by the digest.
                    if (TextUtils.isEmpty(rank)) {
                        span.append(userName).setForegroundColor(color).append(":");
                    } else {
                        // The spaced rank text is set at size 12, and its rounded background
                        // depends on the owner, manager or member check. A rank that matches none
                        // of these gets no background.
                        span.append(GroupRankColor.formatRankSpace(rank)).setFontSize(12, true);
                        if (EaseEntityKt.isOwner(userInfo)) {
                            span.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Owner, 0));
                        } else if (EaseEntityKt.isManager(userInfo)) {
                            span.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Manager, 0));
                        } else if (EaseEntityKt.isMember(userInfo)) {
                            span.setRoundBackgroundSpan(new GroupRankBgSpan(GroupRankColor.Member, 0));
                        }
                        span.append(userName).setForegroundColor(color).append(":");
                    }
                }
                // 消息内容
                CharSequence smiledText = EaseSmileUtils.getSmiledText(mContext,
                        EaseCommonUtils.getMessageDigest(lastMessage, mContext));
                // The digest, with smiley codes rendered by EaseSmileUtils, follows any name
                // prefix inside the same span.
                span.append(smiledText);
                CharSequence sequence = span.create();
                tvMessage.setText(sequence, TextView.BufferType.SPANNABLE);
            } else {
                // 单聊,正常展示
                CharSequence smiledText = EaseSmileUtils.getSmiledText(mContext,
                        EaseCommonUtils.getMessageDigest(lastMessage, mContext));
                tvMessage.setText(smiledText, TextView.BufferType.SPANNABLE);
            }
            // The time always comes from the last message, even when the helper supplied the
            // preview text.
            tvTime.setText(EaseDateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
            // The failure icon is shown only for outgoing messages whose status is FAIL.
            if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
                ivMsgState.setVisibility(View.VISIBLE);
            } else {
                ivMsgState.setVisibility(View.GONE);
            }
        } else {
            tvMessage.setText("");
            tvTime.setText("");
            ivMsgState.setVisibility(View.GONE);
            // For a conversation with no messages, this default group avatar is set after the
            // avatar branches above have run.
            iv_avatar.setImageResource(R.drawable.ease_default_groups_avatar);
        }
    }


    /**
     * Called only for conversations that have at least one message; returning null keeps the
     * default preview formatting.
     */
    public interface EaseConversationListHelper {
        /**
         * on set item secondary text
         */
        CharSequence onSetItemSecondaryText(EMMessage message);
    }
}
