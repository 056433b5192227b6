package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

/** Part of the IM SDK stand-in: the nickname push notices show, kept by the IM server. */
public class EMPushManager {
    public boolean updatePushNickname(String nickname) throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        }
        IMServer.getInstance().setNickname(user, nickname);
        return true;
    }
}
