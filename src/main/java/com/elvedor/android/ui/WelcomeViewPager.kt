/*
 * Replaces the pager's scroller through reflection with one that decelerates and always uses a
 * fixed duration. The pager scrolls normally until setViewPagerScroller is called.
 */
package com.elvedor.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * The welcome pages' ViewPager; setViewPagerScroller gives its page changes a slower, fixed-length
 * scroll.
 */
class WelcomeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    fun setViewPagerScroller() {
        // mScroller is a private ViewPager field. If the field is missing, getDeclaredField throws
        // NoSuchFieldException here.
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, object : Scroller(context, DecelerateInterpolator()) {
            override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                // The duration the pager asks for is dropped, so each scroll this scroller runs
                // takes SCROLL_DURATION, 600 ms.
                super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)
            }
        })
    }

    private companion object {
        const val SCROLL_DURATION = 600
    }
}
