/*
 * Clickable span that opens linkUrl through the router's web browser page, passing preferTitle as
 * its title. It keeps the colouring ClickableSpan applies but turns off the underline.
 */
package com.elvedor.android.commonres.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.elvedor.android.commonres.R
import com.elvedor.android.commonsdk.helper.BundleHelper

import io.galvafen.library.mvp.arouter.ARouterUtils

class NoUnderLineClickSpan(private val linkUrl: String,private val preferTitle: String? = null) : ClickableSpan() {

    override fun onClick(widget: View) {
        // A null preferTitle is sent as an empty title string.
        ARouterUtils.navigation("/LibWeb/WebBrowser", -1, BundleHelper()
                .putString("param_web_url", linkUrl)
                .putString("title", preferTitle ?: "").build(),
                R.anim.cbase__slide_in_from_bottom,
                R.anim.cbase__alpha_out_activity)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The superclass sets link colour and underline; the underline is then switched off, so
        // this line must stay after the super call.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }

}
