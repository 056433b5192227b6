/*
 * Supplies an indicator-backed view pager with one fragment and one tab label per page, both
 * looked up by position. Each tab view is a TextView inflated once and then reused through
 * convertView, labelled from titleArray, and handed to the subclass's changeTextViewStyle;
 * subclasses can measure that label with getTextWidth.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.elvedor.android.commonres.R
import io.library.android.indicator.IndicatorViewPager

abstract class AbstractPagerTabTemplateAdapter(
    val context: Context,
    val fragments: List<Fragment>,
    val titleArray: List<String>,
    fragmentManager: FragmentManager
) :
    IndicatorViewPager.IndicatorFragmentPagerAdapter(fragmentManager) {

    /**
     * The inflated layout's root must be a TextView, because the cast below applies to both fresh
     * and recycled views.
     */
    override fun getViewForTab(position: Int, convertView: View?, container: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.view_common_abstract_pager_tab, container, false)
        }
        val textView = view as TextView
        textView.text = getPageTitle(position)
        changeTextViewStyle(textView)
        return view
    }

    override fun getFragmentForPage(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * The page count follows fragments, so titleArray needs at least as many entries or
     * getPageTitle throws.
     */
    override fun getCount(): Int {
        return fragments.size
    }

    protected fun getTextWidth(textView: TextView?): Int {
        if (textView == null) {
            return 0
        }
        val bounds = Rect()
        val text = textView.text.toString()
        textView.paint.getTextBounds(text, 0, text.length, bounds)
        // Returns the right edge of the drawn text rather than its plain width: with bounds.left 2
        // and width 40 the result is 42; a null view gives 0.
        return bounds.left + bounds.width()
    }

    private fun getPageTitle(position: Int): CharSequence {
        return titleArray[position]
    }

    abstract fun changeTextViewStyle(textView: TextView)
}
