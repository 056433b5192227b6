/*
 * ARouter path replacement hook that returns every string path and Uri unchanged.
 */
package com.elvedor.android.commonsdk.arouter

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.net.Uri

import com.alibaba.android.arouter.facade.service.PathReplaceService

/**
 * 类功能描述：ARouter 路径替换服务，原样返回路径
 */
@Route(path = "/commonSdk/PathReplaceService")
class PathReplaceServiceImpl : PathReplaceService {
    override fun init(context: Context?) {

    }

    /**
     * Identity mapping: the path requested is exactly the path that gets resolved.
     */
    override fun forString(path: String): String {
        return path
    }

    /**
     * Returns the same Uri instance it receives, not a copy.
     */
    override fun forUri(uri: Uri): Uri {
        return uri
    }
}
