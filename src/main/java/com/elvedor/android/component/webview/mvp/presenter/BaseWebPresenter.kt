/*
 * Drives a DSWebView for the web screen, and initBridgeWebviewConfig must run first: it resets the
 * shown and error flags and installs a WebViewClient, WebChromeClient, bridge listener and
 * download handler, all of which report back through the view contract. Pages load through
 * loadHtmlFile, which checks connectivity before asking the view's WebView to load. Load errors
 * and received titles both go through checkShouldShowErrorView, which can set showError. Once
 * showError is set, later progress updates no longer report the page as shown. Page JavaScript
 * reaches the @JavascriptInterface methods registered on this presenter, and they answer through
 * their CompletionHandler.
 */
package com.elvedor.android.component.webview.mvp.presenter

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.LifecycleOwner

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.component.webview.R
import com.elvedor.android.component.webview.mvp.contract.BaseWebContract
import com.elvedor.android.component.webview.mvp.ui.OverrideUrlLoadingSubChildListener
import com.google.gson.JsonParser

import io.galvafen.library.dswebview.BridgeWebListener
import io.galvafen.library.dswebview.CompletionHandler
import io.galvafen.library.dswebview.DSWebView
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.ui.mvp.BasePresenter
import io.galvafen.library.mvp.ui.mvp.di.scope.ActivityScope
import io.galvafen.library.mvp.util.ActivityUtils
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.JsonElementHelper
import io.galvafen.library.mvp.util.NetworkUtils

import java.util.HashMap

import javax.inject.Inject

/**
 * Activity-scoped, so the flags and clients below are state for a single screen.
 */
@ActivityScope
class BaseWebPresenter @Inject constructor(model: BaseWebContract.Model, rootView: BaseWebContract.View) :
                                BasePresenter<BaseWebContract.Model, BaseWebContract.View>(model, rootView) {

    // 拦截失败错误码
    companion object {
        /**
         * Error codes from onReceivedError that show the error view even when the network is up;
         * they are filled once in the companion init and only read afterwards.
         */
        private val ERROR_CODE_CATCH = mutableListOf<Int>()
        /**
         * Title fragments that mark a failed load for the title overload of
         * checkShouldShowErrorView; matching is by substring, so a longer title that embeds one
         * also matches.
         */
        private val ERROR_TITLE_CATCH = mutableListOf<String>()
        init {
            ERROR_CODE_CATCH.add(-2)
            ERROR_CODE_CATCH.add(-6)
            ERROR_CODE_CATCH.add(-8)
            ERROR_CODE_CATCH.add(-14)

            ERROR_TITLE_CATCH.add("404 Not Found")
            ERROR_TITLE_CATCH.add("网页无法打开")
        }
    }

    /**
     * Field-injected and nulled in onDestroy, so the !! accesses in initBridgeWebviewConfig throw
     * if it is called after destruction.
     */
    @JvmField
    @Inject
    var mApplication: Application? = null
    /**
     * override url loading handler for child.
     */
    private var overrideUrlLoadingSubChildListener: OverrideUrlLoadingSubChildListener? = null

    /**
     * Lets a screen claim URLs before the default routing in shouldOverrideUrlLoading; only one
     * listener is kept, so a second call replaces the first.
     */
    fun setOverrideUrlLoadingSubChildListener(listener: OverrideUrlLoadingSubChildListener) {
        this.overrideUrlLoadingSubChildListener = listener
    }

    /**
     * Set by either checkShouldShowErrorView overload when the error view is shown; only
     * initBridgeWebviewConfig clears it.
     */
    private var showError = false
    /**
     * Makes webViewShown() fire at most once per initBridgeWebviewConfig call, however many
     * progress callbacks pass 70.
     */
    private var webViewShown = false

    private val defaultWebViewClient: WebViewClient = object : WebViewClient() {

        // Passes the SSL error to the base WebViewClient and adds no handling of its own.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A null view gives an empty title, which takes the early return below.
            val title = view?.title ?: ""
            KLog.d("_dswebview", title)
            if (TextUtils.isEmpty(title)) {
                return
            }
            // A title that is just an http or https address is not shown, and a real title is
            // shown only when the view supports dynamic titles.
            if (!title.startsWith("https://") && !title.startsWith("http://")
                    && mRootView.isSupportDynamicTitle)
            {
                mRootView.setWebTitle(title)
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Null text becomes an empty string, so the CharSequence overload always gets non-null
            // arguments.
            checkShouldShowErrorView(errorCode, description?: "", failingUrl?: "")
        }

        /**
         * 此处做拦截操作：主要处理一些拨打电话等事件，否则在部分浏览器支持调用电话等功能
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning false lets the WebView load the URL itself.
            if (view == null || url == null) {
                return false
            }
            // sub child handling first
            overrideUrlLoadingSubChildListener?.let {
                // A true from the child listener ends routing here, so the URLs it claims never
                // reach the tel and http rules below.
                if (it.shouldOverrideUrlLoading(view, url)) {
                    return true
                }
            }
            when {
                // jump to SYSTEM which support TEL
                url.startsWith("tel:")  -> {
                    try {
                        // The tel: link goes to whichever app handles ACTION_VIEW; true is
                        // returned whether or not such an app exists, so the WebView never tries
                        // to load the tel: URL.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        ActivityUtils.startActivity(intent)
                        return true
                    } catch (ignored: ActivityNotFoundException) {
                    }
                    return true
                }
                // http and https URLs make the close button visible and then load in the WebView
                // through the false at the end; any other scheme, e.g. mailto:, falls to else and
                // is consumed with true.
                url.startsWith("http") || url.startsWith("https") -> {
                    // update closeBtn visibility status
                    mRootView.updateWebCloseBtnVisibility(true)
                }
                else -> return true
            }

            return false
        }

    }

    private val defaultWebChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            KLog.i("_dswebview", newProgress)
            // Past 70% the page counts as loaded; e.g. progress 75 hides the loading animation if
            // the view uses one and, unless an error view is up, reports the page as shown once.
            if (newProgress > 70) {
                if (mRootView.showLoadingAnim()) {
                    mRootView.hideWebLoading()
                }
                if (!showError && !webViewShown) {
                    webViewShown = true
                    mRootView.webViewShown()
                }
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // Titles are error signals too: a title containing an ERROR_TITLE_CATCH entry shows
            // the error view even without onReceivedError.
            checkShouldShowErrorView(title ?: "")
        }

    }

    /**
     * Listener for the bridge's built-in calls; setTitle expects JSON text such as
     * {"title":"Cart"}.
     */
    private val dsBridgeListener = object : BridgeWebListener {
        override fun setTitle(msg: Any?, handler: CompletionHandler<String>?) {
           msg ?: return
           // msg is parsed as JSON with Gson's JsonParser, which throws on malformed text; when
           // either helper yields null, the title stays unchanged.
           JsonElementHelper.jsonObjectValue(JsonParser().parse(msg.toString()))?.let {
               JsonElementHelper.stringValue(it.get("title"))?.let { title ->
                   mRootView.setWebTitle(title)
               }
           }
        }

        override fun onClose(msg: Any?): Boolean {
            return true
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Drops the Application reference when the lifecycle owner is destroyed.
        mApplication = null
    }

    /**
     * Must run before loadHtmlFile so the clients installed below receive that load's callbacks;
     * calling it again resets both flags for a fresh page.
     */
    fun initBridgeWebviewConfig(webView: DSWebView) {
        showError = false
        webViewShown = false
        webView.setShowProgressBar(true)
        webView.setProgressBarDrawable(
                mApplication!!.resources.getDrawable(R.drawable.web_bridge__progress_bar_style))
        // Remote WebView debugging follows the app's debuggable flag, so it is on for a debuggable
        // build and off otherwise.
        webView.setWebViewDebuggingEnabled(
                (mApplication!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Geolocation data goes under the app-private "database" directory, which getDir creates
        // if it is missing.
        webView.settings.setGeolocationDatabasePath(
                mApplication!!.getDir("database", Context.MODE_PRIVATE).path)

        webView.setBridgeWebListener(dsBridgeListener)
        // Downloads leave the WebView: only the URL is used, and it is opened through
        // downloadByOutBrowser.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength  ->
                downloadByOutBrowser(url)
        }
        webView.setWebViewClient(defaultWebViewClient)
        webView.setWebChromeClient(defaultWebChromeClient)

        // register interface
        webView.addJavascriptObject(this, "")
    }

    /**
     * Builds a BROWSABLE VIEW intent so the chooser offers only apps that accept browsable links;
     * any exception from startActivity is discarded.
     */
    private fun downloadByOutBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(url)
        try {
            mRootView.getActivity().startActivity(Intent.createChooser(intent, ""))
        } catch (ignored: Exception) {
        }
    }

    fun evaluateJavascript(javascript: String) {
        KLog.d("_dswebview", "evaluateJavascript ($javascript)")
        // On API 19+ the script runs through evaluateJavascript and its result is ignored; older
        // versions pass it to loadUrl, where it runs only as a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            mRootView.getWebView().evaluateJavascript(
            javascript
        ) { }
        } else {
            mRootView.getWebView().loadUrl(javascript)
        }
    }

    /**
     * 检查是否需要显示错误页
     */
    fun checkShouldShowErrorView(errorCode: Int, description: CharSequence, failingUrl: CharSequence) {
        KLog.d(
                "_dswebview",
                "[DEBUG: native]" + mRootView.preferHtmlUrl() + " " + "occurs error \n"
                        + "Print:<errorCode : " + errorCode + ", description : "
                        + description + ", failingUrl : " + failingUrl + ">")
        // Offline always shows the error view; online, only listed codes do, e.g. -6 shows it
        // while an unlisted code is only logged.
        if (!NetworkUtils.isNetworkConnected() || ERROR_CODE_CATCH.contains(errorCode)) {
            showError = true
            // 显示错误页面
            mRootView.showWebViewError("")
        }
    }

    /**
     * 检查是否需要显示错误页
     */
    fun checkShouldShowErrorView(errorTitle: String) {
        KLog.d(
                "_dswebview",
                "webView occurs error, errorTitle : $errorTitle")

        // Substring match: e.g. the title "Error 404 Not Found" contains a listed fragment, so
        // isServerError is true.
        val isServerError: Boolean = ERROR_TITLE_CATCH.any { errorTitle.contains(it) }
        if (!NetworkUtils.isNetworkConnected() || isServerError) {
            showError = true
            // 显示错误页面
            mRootView.showWebViewError("")
        }
    }

    /**
     * 加载默认的url的html
     */
    fun loadHtmlFile() {
        loadHtmlFile(mRootView.preferHtmlUrl())
    }

    /**
     * 加载默认html文件
     *
     * @param preferUrl default html URL
     */
    fun loadHtmlFile(preferUrl: String) {
        // When offline, the error view gets preferUrl rather than the empty string used on the
        // other error paths, and no loading animation starts.
        if (!NetworkUtils.isNetworkConnected()) {
            mRootView.showWebViewError(preferUrl)
            return
        }
        if (mRootView.showLoadingAnim()) {
            mRootView.showWebLoading()
        }
        // An empty URL shows the error view after the loading animation above may already have
        // started.
        if (TextUtils.isEmpty(preferUrl)) {
            mRootView.showWebViewError("")
        } else {
            mRootView.getWebView().loadUrl(preferUrl)
        }
    }

    /**
     * 手动关闭页面
     */
    @JavascriptInterface
    fun closeAndroid(msg: Any, handler: CompletionHandler<String>) {
        // Called from page JavaScript; msg is not read, and the screen closes without completing
        // the handler.
        mRootView.killMyself()
    }

    /**
     * js api
     * get application settings info
     */
    @JavascriptInterface
    fun getWebAppSettings(msg: Any, handler: CompletionHandler<String>) {
        // Completes with a JSON object of three string fields: platform, version name and version
        // code; the "" + prefix turns each value into a string.
        val maps = HashMap<String, String>()
        maps["platform"] = "android"
        maps["version"] = "" + AppUtils.getAppVersionName()
        maps["versionCode"] = "" + AppUtils.getAppVersionCode()
        handler.complete(GsonUtils.toJson(maps))
    }

    /**
     * js api
     * @param msg parameters
     * @param handler completion handler
     */
    @JavascriptInterface
    fun getUserInfo(msg: Any, handler: CompletionHandler<String>) {
        // The reply depends only on AppAccount.isAuthenticated(), and msg is not read.
        if (AppAccount.isAuthenticated()) {
            val userInfoMap = mutableMapOf<String, String>()
            handler.complete(GsonUtils.toJson(userInfoMap))
        } else {
            // just return null json
            handler.complete("{}")
        }

    }

    /**
     * 拨打电话
     * @param msg js parameters
     * @param handler completion handler
     */
    @JavascriptInterface
    fun phoneCall(msg: Any?, handler: CompletionHandler<String>) {
        // A null msg shows the generic error and returns without completing the handler.
        msg?: run {
            UIHelper.showUnknownError()
            return
        }
        // msg must parse to a JSON object such as {"tel":"12345"}; otherwise the generic error is
        // shown.
        val phoneObj = JsonElementHelper.jsonObjectValue(JsonParser().parse(msg.toString()))?: run {
            UIHelper.showUnknownError()
            return
        }
        val phone = JsonElementHelper.stringValue(phoneObj.get("tel"))
        // ACTION_DIAL opens the dialer with the number filled in and leaves it to the user to
        // place the call; the handler is never completed.
        ActivityUtils.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

    }

    /**
     * 跳转页面后的回调函数
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data intent data
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

}
