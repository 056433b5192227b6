package com.hyphenate;

/** Part of the IM SDK stand-in: the connection to the IM server came up or went down (with an EMError code). */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
