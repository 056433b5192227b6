/*
 * The constructors only inflate the layout and find the two containers. The public init() must
 * then run once to create the input bar and the emoji panel, add them to the containers and wire
 * their listeners. That has to happen before insertText, hideExtendMenuContainer or the getters
 * are used, because the menus are null until then. Taps on buttons and on big expressions are
 * forwarded to the one ChatInputMenuListener. Showing and hiding the panel and putting small
 * emojis into the text are handled inside this view.
 */
package com.elvedor.android.im.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.domain.EaseEmojiconType;
import com.elvedor.android.im.easeui.utils.EaseSmileUtils;
import com.elvedor.android.im.easeui.widget.emojicon.EaseEmojiconMenu;
import com.elvedor.android.im.easeui.widget.emojicon.EaseEmojiconMenuBase;

/**
 * The chat screen's input area: the input bar and, below it, the emoji panel it opens. A small
 * emoji goes into the text; a big expression is reported to be sent at once.
 */
public class EaseChatInputMenu extends LinearLayout {
    private FrameLayout primaryMenuContainer;
    private FrameLayout emojiconMenuContainer;
    private EaseChatPrimaryMenuBase primaryMenu;
    private EaseEmojiconMenuBase emojiconMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        super(context);
        init(context);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors share this overload. It leaves primaryMenu and emojiconMenu null, so
     * nothing else works until init() is called.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ease_widget_chat_input_menu, this);
        primaryMenuContainer = findViewById(R.id.primary_menu_container);
        emojiconMenuContainer = findViewById(R.id.emojicon_menu_container);
    }

    /** Builds the input bar and the emoji panel (with the stored expression groups). */
    public void init() {
        // Each call adds new views to the containers. The chat screen calls it once while setting
        // up its view.
        primaryMenu = new EaseChatPrimaryMenu(getContext());
        primaryMenuContainer.addView(primaryMenu);
        emojiconMenu = new EaseEmojiconMenu(getContext());
        emojiconMenuContainer.addView(emojiconMenu);
        emojiconMenu.refreshEmojiconGroup();

        primaryMenu.setChatPrimaryMenuListener(new EaseChatPrimaryMenuBase.EaseChatPrimaryMenuListener() {
            @Override
            public void onSendBtnClicked(String content) {
                // Every forward checks listener, so events that arrive before
                // setChatInputMenuListener is called are dropped without notice.
                if (listener != null) {
                    listener.onSendMessage(content);
                }
            }

            @Override
            public void onOpenModeGallery() {
                if (listener != null) {
                    listener.onOpenModeGallery();
                }
            }

            @Override
            public void onOpenModeCamera() {
                if (listener != null) {
                    listener.onOpenModeCamera();
                }
            }

            @Override
            public void onOpenModeRedPacket() {
                if (listener != null) {
                    listener.onOpenModeRedPacket();
                }
            }

            // Taps on the edit text, typing and voice mode need nothing from this view, so these
            // hooks are empty.
            @Override
            public void onEditTextClicked() {
            }

            @Override
            public void onTyping(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void showModeVoice() {
            }

            @Override
            public void hideModeVoice() {
            }

            @Override
            public void showEmojiconMenu() {
                // The bar decides when the panel opens. This view only switches the panel's
                // container between VISIBLE and GONE.
                emojiconMenuContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideEmojiconMenu() {
                emojiconMenuContainer.setVisibility(View.GONE);
            }
        });

        emojiconMenu.setEmojiconMenuListener(new EaseEmojiconMenuBase.EaseEmojiconMenuListener() {
            @Override
            public void onExpressionClicked(EaseEmojiconItem emojicon) {
                // A big expression is recognised by the enum name stored as the item's type and is
                // handed to the listener to be sent as it is. Any other item with emoji text
                // becomes an image span and goes into the text. An item of another type with null
                // emoji text does nothing.
                if (EaseEmojiconType.BIG_EXPRESSION.name().equals(emojicon.getType())) {
                    if (listener != null) {
                        listener.onBigExpressionClicked(emojicon);
                    }
                } else if (emojicon.getEmojiText() != null) {
                    primaryMenu.onEmojiconInputEvent(EaseSmileUtils.getSmiledText(getContext(), emojicon.getEmojiText()));
                }
            }

            @Override
            public void onDeleteImageClicked() {
                // The panel's delete key is handed to the bar's own delete handling.
                primaryMenu.onEmojiconDeleteEvent();
            }

            @Override
            public void onExprAddClicked(EaseEmojiconGroup group) {
                // The expression group's "+" is passed up together with its group, so the listener
                // knows which group a picked picture belongs to.
                if (listener != null) {
                    listener.onExprAddClicked(group);
                }
            }
        });
    }

    public EaseChatPrimaryMenuBase getPrimaryMenu() {
        return primaryMenu;
    }

    public EaseEmojiconMenuBase getEmojiconMenu() {
        return emojiconMenu;
    }

    /** Puts text at the cursor of the input bar. */
    public void insertText(String text) {
        // This needs init() to have run first, because primaryMenu is null until then.
        primaryMenu.onTextInsert(text);
    }

    public void hideExtendMenuContainer() {
        primaryMenu.onExtendMenuContainerHide();
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    /**
     * The chat screen implements this. Each method receives one event forwarded from the bar or
     * the panel, and only while the listener is set.
     */
    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        void onBigExpressionClicked(EaseEmojiconItem emojicon);

        void onExprAddClicked(EaseEmojiconGroup group);

        void onOpenModeRedPacket();

        void onOpenModeGallery();

        void onOpenModeCamera();
    }
}
