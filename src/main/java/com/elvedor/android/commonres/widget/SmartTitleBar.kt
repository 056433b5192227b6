/*
 * Builds a title bar by inflating a shared toolbar layout into this view and keeping references to
 * its navigation icon, title, right-hand image and right-hand text. Every constructor ends in
 * init, which inflates and looks up the child views before parseStyle reads the XML attributes,
 * because parseStyle writes to those views. Once built, each public setter changes one child view
 * directly. Click listeners are attached through the onClick helper rather than
 * setOnClickListener.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.widget.shadow.ShadowLayout

import io.galvafen.library.mvp.util.UIUtils

class SmartTitleBar : RelativeLayout {
    lateinit var appBar: ShadowLayout
    lateinit var flToolbar: FrameLayout
    lateinit var ivToolbarNavigation: ImageView
    lateinit var tvToolbarTitle: TextView
    lateinit var ivToolbarRightBtn: ImageView
    lateinit var tvToolbarRightBtn: TextView

    /**
     * Only context and attrs are passed on, so defStyle is not used and init runs once through the
     * two-argument constructor.
     */
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : this(context, attrs)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * With null attrs, parseStyle returns at once and the inflated layout's own defaults stay.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    /**
     * The lateinit fields are assigned only here, and every constructor reaches this call before
     * any setter can run.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        // Passing this as the root attaches the layout's views as children, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_common_toolbar, this)

        appBar = findViewById(R.id.appBar)
        flToolbar = findViewById(R.id.flToolbar)
        ivToolbarNavigation = findViewById(R.id.ivToolbarNavigation)
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)
        tvToolbarRightBtn = findViewById(R.id.tvToolbarRightBtn)
        ivToolbarRightBtn = findViewById(R.id.ivToolbarRightBtn)

        parseStyle(context, attrs)
    }

    private fun parseStyle(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return

        val array = context.obtainStyledAttributes(attrs, R.styleable.SmartTitleBar)

        // An absent title attribute gives null, and it is still assigned to the title view.
        val title = array.getString(R.styleable.SmartTitleBar_titleBarTitle)
        tvToolbarTitle.text = title

        val titleColor = array.getColor(
            R.styleable.SmartTitleBar_titleBarTitleTextColor,
            Color.BLACK
        )
        tvToolbarTitle.setTextColor(titleColor)

        // A missing drawable keeps the layout's image, while visibility is decided separately and
        // defaults to shown.
        val leftImage = array.getDrawable(R.styleable.SmartTitleBar_titleBarLeftImage)
        if (leftImage != null) {
            ivToolbarNavigation.setImageDrawable(leftImage)
        }

        val leftImageShow =
            array.getBoolean(R.styleable.SmartTitleBar_titleBarShowLeftImage, true)
        ivToolbarNavigation.visibility = if (leftImageShow) View.VISIBLE else View.GONE

        // The right image and text are only made visible when the attribute is present, and a text
        // of "" counts as absent. Without them, the layout's own visibility stays.
        val rightImage = array.getDrawable(R.styleable.SmartTitleBar_titleBarRightImage)
        if (rightImage != null) {
            ivToolbarRightBtn.visibility = View.VISIBLE
            ivToolbarRightBtn.setImageDrawable(rightImage)
        }
        val rightText = array.getString(R.styleable.SmartTitleBar_titleBarRightText)
        if (!TextUtils.isEmpty(rightText)) {
            tvToolbarRightBtn.visibility = View.VISIBLE
            tvToolbarRightBtn.text = rightText
        }
        // The default right text color comes from a color resource via UIUtils, not from a fixed
        // constant.
        val rightTextColor = array.getColor(
            R.styleable.SmartTitleBar_titleBarRightTextColor,
            UIUtils.getColor(R.color.textcolor_primary_to_secondary)
        )
        tvToolbarRightBtn.setTextColor(rightTextColor)


        val backgroundColor = array.getColor(
            R.styleable.SmartTitleBar_titleBarBackground,
            Color.WHITE
        )
        // The background goes on flToolbar, matching the setBackgroundColor override below.
        flToolbar.setBackgroundColor(backgroundColor)


        // This must come after the last read, since the array may not be used once recycled.
        array.recycle()
    }

    fun setLeftImageResource(resId: Int) {
        ivToolbarNavigation.setImageResource(resId)
    }

    fun setLeftLayoutClickListener(listener: View.OnClickListener) {
        ivToolbarNavigation.onClick {
            listener.onClick(it)
        }
    }

    fun setNavigationVisibility(visibility: Int) {
        ivToolbarNavigation.visibility = visibility
    }

    fun setRightImageResource(resId: Int) {
        ivToolbarRightBtn.setImageResource(resId)
    }

    /**
     * resId is a string resource id, not literal text.
     */
    fun setRightText(resId: Int) {
        tvToolbarRightBtn.setText(resId)
    }

    fun setRightTextColor(color: Int) {
        tvToolbarRightBtn.setTextColor(color)
    }

    fun setRightImageClickListener(listener: View.OnClickListener) {
        ivToolbarRightBtn.onClick {
            listener.onClick(it)
        }
    }

    fun setRightTextClickListener(listener: View.OnClickListener) {
        tvToolbarRightBtn.onClick {
            listener.onClick(it)
        }
    }

    fun setRightImageVisibility(visibility: Int) {
        ivToolbarRightBtn.visibility = visibility
    }

    fun setRightTextVisibility(visibility: Int) {
        tvToolbarRightBtn.visibility = visibility
    }

    fun setTitle(title: String) {
        tvToolbarTitle.text = title
    }

    fun setTitleTextColor(color: Int) {
        tvToolbarTitle.setTextColor(color)
    }

    // Colors the toolbar area rather than the whole view
    override fun setBackgroundColor(color: Int) {
        // Because super is not called, the RelativeLayout keeps its own background.
        flToolbar.setBackgroundColor(color)
    }

}
