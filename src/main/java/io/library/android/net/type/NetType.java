/*
 * Network states a subscriber can ask for; AUTO is the annotation's default.
 */
package io.library.android.net.type;

/**
 * 网络类型
 */
public enum NetType {
    AUTO,
    WIFI,
    MOBILE,
    NONE
}
