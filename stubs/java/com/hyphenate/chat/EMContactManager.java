package com.hyphenate.chat;

import com.hyphenate.EMContactListener;

/** Part of the IM SDK stand-in: contacts; only the listener the app sets. */
public class EMContactManager {
    private EMContactListener contactListener;

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }

    EMContactListener getContactListener() {
        return contactListener;
    }
}
