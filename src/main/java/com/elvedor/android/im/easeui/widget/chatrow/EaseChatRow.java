/*
 * An abstract list row that builds itself in a fixed order: the constructor has the subclass
 * inflate its layout, looks up the shared views by id, then has the subclass find its own views.
 * Any shared view may be missing from a layout, so each use is null-checked. setUpView rebinds a
 * reused row: it fills time, avatar, avatar box and nickname, has the subclass fill the bubble,
 * wires the taps, then draws the send state through updateView. A bubble or resend tap goes first
 * to the screen's MessageListItemClickListener and falls back to the EaseChatRowActionCallback
 * when that listener is absent or returns false.
 */
package com.elvedor.android.im.easeui.widget.chatrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.elvedor.android.im.easeui.widget.EaseChatMessageList.MessageListItemClickListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the message list: the time (when the previous message is older than a minute), the
 * sender's avatar (with the avatar box of the message's commodity info over it) and group nickname,
 * the bubble drawn by the subclass and, for sent messages, the sending state with the resend button.
 */
public abstract class EaseChatRow extends LinearLayout {
    /**
     * One minute in milliseconds: the least gap from the previous message at which this row shows
     * its own time stamp.
     */
    private static final long TIME_GAP_MILLIS = 60_000;

    protected final LayoutInflater inflater;
    protected final Context context;
    protected final BaseAdapter adapter;
    protected EMMessage message;
    protected int position;

    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected ImageView avatarBoxView;
    protected TextView usernickView;
    protected View bubbleLayout;
    protected ProgressBar progressBar;
    protected ImageView statusView;

    protected MessageListItemClickListener itemClickListener;
    private EaseChatRowActionCallback itemActionCallback;

    /**
     * message, position and adapter are set before onInflateView because subclasses pick their
     * layout from message.direct(). onInflateView and onFindViewById run before any subclass field
     * initializer or constructor body, so they must not rely on those.
     */
    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        this.inflater = LayoutInflater.from(context);
        onInflateView();
        timeStampView = findViewById(R.id.timestamp);
        userAvatarView = findViewById(R.id.iv_userhead);
        avatarBoxView = findViewById(R.id.iv_avatar_box);
        usernickView = findViewById(R.id.tv_userid);
        bubbleLayout = findViewById(R.id.bubble);
        progressBar = findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.msg_status);
        onFindViewById();
    }

    /**
     * Binds the row to the message at position (rows are reused by the list).
     */
    public void setUpView(EMMessage message, int position, MessageListItemClickListener itemClickListener,
                          EaseChatRowActionCallback itemActionCallback) {
        // The fields are replaced before drawing because every later step reads message and
        // position from them. The tap lambdas read the field at tap time, so a reused row reports
        // the message bound last.
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        this.itemActionCallback = itemActionCallback;
        setUpBaseView();
        onSetUpView();
        setClickListener();
        updateView(message);
    }

    /**
     * Redraws the state of the message (sending, sent, failed) and the subclass's content.
     */
    public void updateView(EMMessage msg) {
        // Identity check: a reused row ignores updates for a message it no longer shows.
        if (msg != message) {
            return;
        }
        // Only sent messages touch the progress and status views; received rows leave them as the
        // layout set them.
        if (msg.direct() == EMMessage.Direct.SEND) {
            if (progressBar != null) {
                // INPROGRESS shows only the spinner, FAIL shows only the status icon, which is
                // also the resend button, and any other status hides both.
                progressBar.setVisibility(msg.status() == EMMessage.Status.INPROGRESS ? VISIBLE : GONE);
            }
            if (statusView != null) {
                statusView.setVisibility(msg.status() == EMMessage.Status.FAIL ? VISIBLE : GONE);
            }
        }
        onViewUpdate(msg);
    }

    private void setUpBaseView() {
        if (timeStampView != null) {
            // The first row, at position 0, has no previous message, so it always shows its time.
            EMMessage previous = position > 0 ? (EMMessage) adapter.getItem(position - 1) : null;
            // Example: previous at 10:00:00 and this at 10:00:59 gives 59,000 ms, below 60,000, so
            // the stamp is hidden; at 10:01:00 the gap is 60,000 ms and it shows. A negative gap
            // also hides it.
            if (previous == null || message.getMsgTime() - previous.getMsgTime() >= TIME_GAP_MILLIS) {
                // Month-day and hour:minute in the default locale, with no year.
                timeStampView.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(message.getMsgTime())));
                timeStampView.setVisibility(VISIBLE);
            } else {
                timeStampView.setVisibility(GONE);
            }
        }
        // User info comes from the message's attributes first; failing that, it is looked up by
        // conversation and sender, where the sender of a sent message is the logged-in user. user
        // may stay null and is passed on as is.
        EaseGroupUserInfo user = EaseUserUtils.parseMessageAttrUserInfo(message);
        if (user == null) {
            String from = message.direct() == EMMessage.Direct.SEND
                    ? EMClient.getInstance().getCurrentUser() : message.getFrom();
            if (from != null) {
                user = EaseUserUtils.getUserInfo(message.conversationId(), from);
            }
        }
        if (userAvatarView != null) {
            EaseUserUtils.setUserAvatar(context, user, userAvatarView);
        }
        EaseUserCommodityInfo commodityInfo = EaseUserUtils.parseMsgAttrUserCommodityInfo(message);
        if (avatarBoxView != null) {
            // The box is reset to hidden before setUserAvatarBox, so a reused row does not start
            // from the previous message's box state.
            avatarBoxView.setVisibility(INVISIBLE);
            EaseUserUtils.setUserAvatarBox(context, commodityInfo, avatarBoxView);
        }
        if (usernickView != null) {
            EaseUserUtils.setUserRankAndGroupNick(commodityInfo, user, usernickView);
            // With no user info, the nickname set just above is replaced by the raw sender id.
            if (user == null) {
                usernickView.setText(message.getFrom());
            }
        }
    }

    private void setClickListener() {
        if (bubbleLayout != null) {
            bubbleLayout.setOnClickListener(v -> {
                // The bubble click goes to the presenter only when no screen listener exists or it
                // returns false.
                if (itemClickListener == null || !itemClickListener.onBubbleClick(message)) {
                    if (itemActionCallback != null) {
                        itemActionCallback.onBubbleClick(message);
                    }
                }
            });
            // Returning true consumes the long press even with no listener, so no plain click
            // follows it.
            bubbleLayout.setOnLongClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(message, v);
                }
                return true;
            });
        }
        if (statusView != null) {
            statusView.setOnClickListener(v -> {
                if (itemClickListener == null || !itemClickListener.onResendClick(message)) {
                    if (itemActionCallback != null) {
                        itemActionCallback.onResendClick(message);
                    }
                }
            });
        }
        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarClick(message);
                }
            });
            userAvatarView.setOnLongClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarLongClick(message);
                }
                return true;
            });
        }
    }

    /** Inflates the row's layout into this view. */
    protected abstract void onInflateView();

    /**
     * Finds the subclass's own views; runs in the constructor right after the shared ones are
     * found.
     */
    protected abstract void onFindViewById();

    /** Fills the bubble for the current message. */
    protected abstract void onSetUpView();

    /**
     * Runs at the end of every updateView that passes the identity check; by default it draws
     * nothing more.
     */
    protected void onViewUpdate(EMMessage msg) {
    }

    /**
     * What the presenter does when nobody else takes a bubble tap or a resend tap.
     */
    public interface EaseChatRowActionCallback {
        /**
         * Called when a resend tap is not taken by the screen's listener.
         */
        void onResendClick(EMMessage message);

        /**
         * Called when a bubble tap is not taken by the screen's listener.
         */
        void onBubbleClick(EMMessage message);
    }
}
