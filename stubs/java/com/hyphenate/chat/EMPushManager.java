package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

/**
 * Part of the IM SDK stand-in: the nickname push notices show, kept by the IM server. There is no push
 * service here, so a client that is not logged in has nothing to update and the call answers false.
 */
public class EMPushManager {
    public boolean updatePushNickname(String nickname) throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        IMServer.getInstance().setNickname(user, nickname);
        return true;
    }
}
