/*
 * Supplies Gloading with a status view, reusing convertView when it is already a
 * GlobalLoadingStatusView and otherwise building one, then passes it the status and the holder's
 * data for that status.
 */
package com.elvedor.android.commonres.widget.loading

import android.view.View

import io.library.android.loading.Gloading

/**
 * @desc: 全局状态管理的默认适配器
 */
class GLoadingDefaultAdapter : Gloading.Adapter {
    override fun getView(holder: Gloading.Holder, convertView: View?, status: Int): View {
        val loadView = if (convertView != null && convertView is GlobalLoadingStatusView) {
            convertView  //convertView 尽量重用
        } else {
            null
        } ?: GlobalLoadingStatusView(holder)
        //传值作用
        loadView.setStatus(status, holder.data?.get(status))
        return loadView
    }
}
