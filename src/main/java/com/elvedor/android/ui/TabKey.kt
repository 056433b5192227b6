/*
 * Lists the four tab keys; ordinal order follows declaration order.
 */
package com.elvedor.android.ui

/**
 * Tab的枚举类。
 */
enum class TabKey {
    IM,
    ORG,
    SHOPPING,
    USER_CENTER,
}
