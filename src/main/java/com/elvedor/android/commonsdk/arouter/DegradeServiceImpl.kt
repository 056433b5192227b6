/*
 * ARouter degrade service registered at "/commonSdk/DegradeService"; both of its callbacks are
 * empty.
 */
package com.elvedor.android.commonsdk.arouter

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.service.DegradeService

/**
 * 类功能描述：ARouter 降级处理，路由丢失时不做任何处理
 */
@Route(path = "/commonSdk/DegradeService")
class DegradeServiceImpl : DegradeService {
    /**
     * Empty body, so a lost route produces no fallback screen or message.
     */
    override fun onLost(context: Context?, postcard: Postcard) {}
    override fun init(context: Context?) {}
}
