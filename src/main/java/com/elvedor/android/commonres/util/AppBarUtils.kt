/*
 * Gives a SmartTitleBar's app bar a bottom shadow on request; a null bar or shadow = false leaves
 * it unchanged and never removes an existing shadow.
 */
package com.elvedor.android.commonres.util

import android.content.Context
import android.os.Build

import androidx.core.content.ContextCompat

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.widget.SmartTitleBar

import kotlin.jvm.JvmStatic

object AppBarUtils {


    @JvmStatic
    fun setAppBarShadow(context: Context, smartTitleBar: SmartTitleBar?, shadow: Boolean = false) {

        smartTitleBar ?: return

        if (shadow) {
            val appBar = smartTitleBar.appBar
            // Older versions get a shadow drawable as the whole background, replacing any
            // background the bar had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBar.showBottomShadow = true
                appBar.invalidateShadow()
            } else {
                appBar.background = ContextCompat.getDrawable(context, R.drawable.shape_app_bar_shadow)
            }
        }
    }

}
