package com.elvedor.android.im.easeui.domain;

/** A conversation's settings, kept as JSON in its ext field: pinned to the top, muted. */
public class EMConversationExtField {
    private boolean top;
    private boolean mutable;

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isMutable() {
        return mutable;
    }

    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }
}
