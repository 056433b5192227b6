package com.hyphenate;

import java.util.List;

/** Part of the IM SDK stand-in: events from the account's other devices (the stand-in has none, so none arrive). */
public interface EMMultiDeviceListener {
    void onContactEvent(int event, String target, String ext);

    void onGroupEvent(int event, String target, List<String> usernames);
}
