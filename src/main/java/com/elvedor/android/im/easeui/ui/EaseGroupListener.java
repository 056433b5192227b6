/*
 * Each of the eleven group-change hooks has an empty body. A subclass registered with the chat SDK
 * can therefore override only the group events it cares about, and every event it leaves alone
 * passes with no effect.
 */
package com.elvedor.android.im.easeui.ui;

import com.hyphenate.EMGroupChangeListener;

/** A group change listener whose hooks do nothing, for subclasses to override the ones they need. */
public class EaseGroupListener implements EMGroupChangeListener {
    @Override
    public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
    }

    @Override
    public void onRequestToJoinReceived(String groupId, String groupName, String applicant, String reason) {
    }

    @Override
    public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
    }

    @Override
    public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {
    }

    @Override
    public void onInvitationAccepted(String groupId, String invitee, String reason) {
    }

    @Override
    public void onInvitationDeclined(String groupId, String invitee, String reason) {
    }

    @Override
    public void onUserRemoved(String groupId, String groupName) {
    }

    @Override
    public void onGroupDestroyed(String groupId, String groupName) {
    }

    /**
     * This hook is empty like the rest, so a group joined through an invitation that was accepted
     * automatically causes no local follow-up unless a subclass overrides it.
     */
    @Override
    public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
    }

    @Override
    public void onMemberJoined(String groupId, String member) {
    }

    @Override
    public void onMemberExited(String groupId, String member) {
    }
}
