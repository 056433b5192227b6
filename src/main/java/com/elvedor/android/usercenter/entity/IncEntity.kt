package com.elvedor.android.usercenter.entity

import android.text.TextUtils

/**
 * Non-empty guide images joined with ", ", or "" when there is no list.
 */
val AppUseGuideInfo.listPNGs: String
    get() {
        // Empty images are filtered out first, so ["a", "", "b"] gives "a, b".
        return list?.filter {
            !TextUtils.isEmpty(it.image)
        }?.joinToString {
            it.image ?: ""
        } ?: ""
    }
