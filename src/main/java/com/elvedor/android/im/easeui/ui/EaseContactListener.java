package com.elvedor.android.im.easeui.ui;

import com.hyphenate.EMContactListener;

/** A contact listener whose hooks do nothing, for subclasses to override the ones they need. */
public class EaseContactListener implements EMContactListener {
    @Override
    public void onFriendRequestAccepted(String username) {
    }

    @Override
    public void onFriendRequestDeclined(String username) {
    }
}
