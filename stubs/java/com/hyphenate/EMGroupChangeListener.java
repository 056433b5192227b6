/*
 * Declares only some of the SDK's group-change callbacks; the real listener also reports changes
 * such as mutes and admins.
 */
package com.hyphenate;

/** Part of the IM SDK stand-in: changes of the groups the signed-in user belongs to. */
public interface EMGroupChangeListener {
    void onInvitationReceived(String groupId, String groupName, String inviter, String reason);

    void onRequestToJoinReceived(String groupId, String groupName, String applicant, String reason);

    void onRequestToJoinAccepted(String groupId, String groupName, String accepter);

    void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason);

    void onInvitationAccepted(String groupId, String invitee, String reason);

    void onInvitationDeclined(String groupId, String invitee, String reason);

    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroyed(String groupId, String groupName);

    void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage);

    void onMemberJoined(String groupId, String member);

    void onMemberExited(String groupId, String member);
}
