package com.elvedor.android.component.webview.mvp.ui

import android.webkit.WebView

/**
 * Lets a browser screen handle a link itself before BaseWebPresenter's own rules apply.
 */
interface OverrideUrlLoadingSubChildListener {

    /** Returns true when the link was handled and the WebView must not load it. */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
