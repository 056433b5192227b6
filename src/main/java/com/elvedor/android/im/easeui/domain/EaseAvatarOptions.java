package com.elvedor.android.im.easeui.domain;

/** How avatars are drawn in the chat views: the shape (0 default, 1 round, 2 rectangle). */
public class EaseAvatarOptions {
    private int avatarShape;

    public int getAvatarShape() {
        return avatarShape;
    }

    public void setAvatarShape(int avatarShape) {
        this.avatarShape = avatarShape;
    }
}
