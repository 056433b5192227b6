package com.elvedor.android.component.webview.mvp.contract

import android.app.Activity

import io.galvafen.library.dswebview.DSWebView
import io.galvafen.library.mvp.ui.mvp.IModel
import io.galvafen.library.mvp.ui.mvp.IView

/**
 * Contract of the in-app browser: what BaseWebPresenter asks of the browser screen and its model.
 */
interface BaseWebContract {

    interface View : IView {
        /** True when the page's own title may replace the one in the title bar. */
        val isSupportDynamicTitle: Boolean

        fun setWebTitle(title: String)

        fun updateWebCloseBtnVisibility(visible: Boolean)

        /** True when a loading indicator shows until the page has mostly loaded. */
        fun showLoadingAnim(): Boolean

        fun showWebLoading()

        fun hideWebLoading()

        /** The page has loaded far enough to be shown. */
        fun webViewShown()

        fun getActivity(): Activity

        fun getWebView(): DSWebView

        /** The address the screen was opened with. */
        fun preferHtmlUrl(): String

        fun showWebViewError(url: String)

        fun killMyself()
    }

    interface Model : IModel
}
