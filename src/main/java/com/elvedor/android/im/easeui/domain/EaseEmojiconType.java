package com.elvedor.android.im.easeui.domain;

/** The kind of an emoji item or group: a small emoji, a big expression, or the "add" cell. */
public enum EaseEmojiconType {
    NORMAL,
    BIG_EXPRESSION,
    ADD
}
