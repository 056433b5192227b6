/*
 * Renders the HTML string passed under the "content" extra into one text view. Links are
 * clickable, and the image getter is given the display width less dip2Px(60). There is no data
 * loading or listener setup.
 */
package com.elvedor.android.usercenter.ui.usage

import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.widget.FullSizeImageGetter
import com.elvedor.android.usercenter.R
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.UIUtils

class IncUsageHelperDetailActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read lazily on first use in initView. A missing extra gives an empty string, so fromHtml
     * never receives null.
     */
    private val htmlSource by lazy {
        intent.getStringExtra("content") ?: ""
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_usage_helper_detail
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // The safe call skips all rendering if the layout has no view with this id.
        findViewById<TextView>(R.id.tv_usage_helper)?.run {
            // Without LinkMovementMethod, links in the parsed spans would be shown but not respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            // From API 24 the overload taking a mode flag is used. Older versions use the
            // two-argument-plus-handler form. Both pass the same image getter and a null tag
            // handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(htmlSource, Html.FROM_HTML_MODE_COMPACT, FullSizeImageGetter(this, UIUtils.getDisplayWidth()-UIUtils.dip2Px(60)), null)
            } else {
                text = Html.fromHtml(htmlSource, FullSizeImageGetter(this, UIUtils.getDisplayWidth()-UIUtils.dip2Px(60)), null)
            }
        }
    }

    override fun initData() {
    }

    override fun initListener() {
    }
}
