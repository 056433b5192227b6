package com.hyphenate.push;

/**
 * Plain stand-in for the IM SDK's push helper (vendor push services can't be had): keeps the
 * listener; messages reach the app through its IM connection only.
 */
public class EMPushHelper {
    private static final EMPushHelper INSTANCE = new EMPushHelper();
    private PushListener pushListener;

    public static EMPushHelper getInstance() {
        return INSTANCE;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }

    public PushListener getPushListener() {
        return pushListener;
    }
}
