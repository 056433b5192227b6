package com.hyphenate.push;

/** Part of the IM SDK stand-in (push): the push services the SDK knows. */
public enum EMPushType {
    FCM, MIPUSH, HMSPUSH, MEIZUPUSH, OPPOPUSH, VIVOPUSH, NORMAL
}
