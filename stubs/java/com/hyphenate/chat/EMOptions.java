package com.hyphenate.chat;

/** Part of the IM SDK stand-in: the client's options. */
public class EMOptions {
    private boolean acceptInvitationAlways = true;
    private boolean autoAcceptGroupInvitation = true;
    private boolean requireAck = true;
    private boolean requireDeliveryAck;

    public boolean getAcceptInvitationAlways() {
        return acceptInvitationAlways;
    }

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public boolean getAutoAcceptGroupInvitation() {
        return autoAcceptGroupInvitation;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }

    public boolean getRequireAck() {
        return requireAck;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public boolean getRequireDeliveryAck() {
        return requireDeliveryAck;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }
}
