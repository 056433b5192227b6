package com.elvedor.android.component.webview.mvp.ui.base

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonres.app.AppConstants
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.component.webview.R
import com.elvedor.android.component.webview.di.component.DaggerBaseWebComponent
import com.elvedor.android.component.webview.mvp.contract.BaseWebContract
import com.elvedor.android.component.webview.mvp.presenter.BaseWebPresenter

import io.galvafen.library.dswebview.DSWebView
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

/**
 * The in-app browser: opens the address in the extra [AppConstants.PARAM_WEB_URL] under the title in
 * [AppConstants.PARAM_WEB_TITLE]; the presenter drives the DSWebView and answers the page's bridge calls.
 */
@Route(path = ARouterPathConstants.PATH_WEB_BROWSER)
open class BaseWebActivity : BaseMVPActivity<BaseWebPresenter>(), BaseWebContract.View {

    private lateinit var webView: DSWebView
    private lateinit var errorView: View
    private lateinit var closeBtn: View

    override fun getLayoutResourceId(): Int {
        return R.layout.web_bridge__activity_base_web
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
        DaggerBaseWebComponent.builder().view(this).appComponent(appComponent).build().inject(this)
    }

    override fun initView() {
        webView = findViewById(R.id.web_view)
        errorView = findViewById(R.id.ll_web_error)
        closeBtn = findViewById(R.id.tv_web_close)
        setToolBarTitle(intent.getStringExtra(AppConstants.PARAM_WEB_TITLE) ?: "")
    }

    override fun initListener() {
        closeBtn.setOnClickListener { killMyself() }
        // Tapping the error page loads the address again.
        errorView.setOnClickListener {
            errorView.visibility = View.GONE
            mPresenter.initBridgeWebviewConfig(webView)
            mPresenter.loadHtmlFile()
        }
    }

    override fun initData() {
        mPresenter.initBridgeWebviewConfig(webView)
        mPresenter.loadHtmlFile()
    }

    /**
     * Back goes to the previous page while the WebView has one, and leaves the screen after that.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /** The page's title is used only when the screen was opened without one. */
    override val isSupportDynamicTitle: Boolean
        get() = TextUtils.isEmpty(intent.getStringExtra(AppConstants.PARAM_WEB_TITLE))

    override fun setWebTitle(title: String) {
        setToolBarTitle(title)
    }

    override fun updateWebCloseBtnVisibility(visible: Boolean) {
        closeBtn.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showLoadingAnim(): Boolean {
        return true
    }

    override fun showWebLoading() {
        UIHelper.showLoading(this)
    }

    override fun hideWebLoading() {
        UIHelper.hideLoading()
    }

    /** The WebView stays hidden until its page has mostly loaded, so no blank page shows first. */
    override fun webViewShown() {
        webView.visibility = View.VISIBLE
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun getWebView(): DSWebView {
        return webView
    }

    override fun preferHtmlUrl(): String {
        return intent.getStringExtra(AppConstants.PARAM_WEB_URL) ?: ""
    }

    /** The error page covers the WebView until it is tapped. */
    override fun showWebViewError(url: String) {
        UIHelper.hideLoading()
        errorView.visibility = View.VISIBLE
    }

    override fun killMyself() {
        finish()
    }
}
