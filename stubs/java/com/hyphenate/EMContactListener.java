package com.hyphenate;

/** Part of the IM SDK stand-in: answers to the signed-in user's friend requests. */
public interface EMContactListener {
    void onFriendRequestAccepted(String username);

    void onFriendRequestDeclined(String username);
}
