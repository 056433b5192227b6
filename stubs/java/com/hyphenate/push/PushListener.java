package com.hyphenate.push;

/** Part of the IM SDK stand-in (push): hears push errors and decides whether a push service is used. */
public abstract class PushListener {
    public abstract void onError(EMPushType pushType, long errorCode);

    /** By default only the plain connection (no vendor push) is supported. */
    public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
        return pushType == EMPushType.NORMAL;
    }
}
