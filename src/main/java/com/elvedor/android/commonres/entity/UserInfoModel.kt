package com.elvedor.android.commonres.entity

import com.elvedor.android.commonres.UserActiveStoreUtil

/**
 * 彩色昵称对应的颜色值
 */
val CoreUserInfo.colorfulNickInt: Int
    get() = UserActiveStoreUtil.parseColorfulNickToIntColor(coloured_name)
