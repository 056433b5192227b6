/*
 * Shows the organization contacts screen as two swipeable tabs, each an OrgContactTabListFragment
 * whose "orgType" argument selects joined or created organizations. initView builds the pages, the
 * indicator strip and the adapter. initListener wires the toolbar plus button to a popup with
 * create and search entries, and the search area to the search route. Each time the fragment
 * becomes visible it recolors the status bar. Unless the saved novice-guide flag is already set,
 * it then overlays a one-time highlight on the tab strip and saves the flag so later visits skip
 * it.
 */
package com.elvedor.android.org.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.elvedor.android.commonres.helper.AppNoviceGuideHelper
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPFragment
import com.elvedor.android.commonres.widget.AbstractPagerTabTemplateAdapter
import com.elvedor.android.commonres.widget.RoundTextWidthColorBar
import com.elvedor.android.commonres.widget.pop.PopMenuController
import com.elvedor.android.org.R
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.indicator.FixedIndicatorView
import io.library.android.indicator.IndicatorViewPager
import io.library.android.indicator.transition.OnTransitionTextListener
import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.BaseLightShape

/**
 * 群 - 我的群部分
 */
@Route(path = ARouterPathConstants.PATH_ORG_CONTACTS)
class OrgContactFragment : BaseMVPFragment<IPresenter>() {

    /**
     * Titles pair with the pages of listData by position, so the first labels the "joined" page
     * and the second the "created" page; reordering one list without the other mislabels the tabs.
     */
    private val tabTitles: ArrayList<String> = arrayListOf("我加入的组织", "我创建的组织")
    /**
     * Assigned in initView and used as the highlight anchor in showTutorialView, so that method
     * must not run before initView.
     */
    private lateinit var tutorial_container: View

    override fun getLayoutResourceId(): Int = R.layout.org_fragment_contacts

    override fun initView(view: View) {
        tutorial_container=view.findViewById(R.id.tutorial_container)
        getSmartToolBar()?.setRightImageVisibility(View.VISIBLE)
        getSmartToolBar()?.setRightImageResource(R.drawable.common_pop_menu_add)
        //tab选项卡
        val listData: List<Fragment> = listOf(
            Fragment.instantiate(
                mHostContext,
                OrgContactTabListFragment::class.java.name,
                Bundle().apply { putString("orgType", "joined") }
            ),
            Fragment.instantiate(
                mHostContext,
                OrgContactTabListFragment::class.java.name,
                Bundle().apply { putString("orgType", "created") }
            )
        )
        // Pairs the FixedIndicatorView strip with the ViewPager of this layout; the scroll bar,
        // transition listener and adapter set below all act on this pairing.
        val indicatorViewPager = IndicatorViewPager(
            view!!.findViewById<FixedIndicatorView>(R.id.org_list_scrollbar),
            view!!.findViewById<ViewPager>(R.id.org_list_viewpager)
        )
        indicatorViewPager.setClickIndicatorAnim(false)
        indicatorViewPager.setIndicatorScrollBar(
            RoundTextWidthColorBar(
                activity,
                R.drawable.shape_scroll_tab_bar,
                view!!.findViewById<FixedIndicatorView>(R.id.org_list_scrollbar),
                UIUtils.dip2Px(3)
            )
        )
        // Both sizes are 15f, so selected and unselected tabs differ only in the two colors passed
        // here.
        indicatorViewPager.setIndicatorOnTransitionListener(
            OnTransitionTextListener(
                15f,
                15f,
                UIUtils.getColor(R.color.common_text_primary),
                UIUtils.getColor(R.color.common_text_secondary)
            )
        )
        // childFragmentManager is used because the pages are nested inside this fragment rather
        // than the activity.
        indicatorViewPager.setAdapter(
            OrgContactTabAdapter(
                mHostContext,
                listData,
                tabTitles,
                childFragmentManager
            )
        )
    }

    inner class OrgContactTabAdapter(context: Context, fragments: List<Fragment>, titleArray: List<String>, fragmentManager: FragmentManager) :
        AbstractPagerTabTemplateAdapter(context, fragments, titleArray, fragmentManager) {

        /**
         * The cast assumes each tab TextView lives in a LinearLayout, otherwise it throws. Each
         * tab gets 14sp text and is widened to its text width plus 15dp, e.g. a 120 px text at
         * density 2 becomes 120 + 30 = 150 px.
         */
        override fun changeTextViewStyle(textView: TextView) {
            val layoutParams = textView.layoutParams as LinearLayout.LayoutParams
            layoutParams.leftMargin = UIUtils.dip2Px(5)
            layoutParams.rightMargin = UIUtils.dip2Px(5)
            layoutParams.topMargin = UIUtils.dip2Px(8)
            layoutParams.bottomMargin = UIUtils.dip2Px(8)
            textView.layoutParams = layoutParams
            textView.textSize = 14f
            textView.width = getTextWidth(textView) + UIUtils.dip2Px(15)
        }
    }

    override fun initListener() {
        // The popup view and controller are rebuilt on every tap, so no state carries over between
        // openings.
        getSmartToolBar()?.ivToolbarRightBtn?.onClick { anchor ->
            val view: View = View.inflate(mHostContext, R.layout.im_pop_menu_create_search_org, null)
            val controller = PopMenuController.Builder(mHostContext)
                .setView(view)
                .setAnchorView(anchor)
                .setOrientation(LinearLayout.HORIZONTAL)
                .setCornerRadius(10F)
                .setOutsideTouchable(true)
                .build()
            val xOffset=UIUtils.dip2Px(35)
            // The x offset is the negated popup width plus 35dp, e.g. a 300 px popup at density 3
            // gives -300 + 105 = -195.
            controller.show(-controller.width+xOffset,0)
            view.findViewById<View>(R.id.tvCreateGroup).setOnClickListener {
                // Dismissing before navigating keeps the popup from staying over the next screen.
                controller.dismiss()
                ARouterUtils.navigationWithDefaultAnim("/iOrg/Create", -1, null)
            }
            view.findViewById<View>(R.id.tvAddGroup).setOnClickListener {
                controller.dismiss()
                ARouterUtils.navigationWithDefaultAnim("/iOrg/Search", -1, null)
            }
        }
        // Uses the fragment's own view, which can be null here; the safe calls then skip wiring
        // the search area.
        view?.findViewById<View>(R.id.search_area_container)?.onClick {
            ARouterUtils.navigationWithDefaultAnim("/iOrg/Search", -1, null)
        }
    }

    override fun initData() {

    }

    override fun setupFragmentComponent(appComponent: AppComponent) {

    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)

        // Only becoming visible recolors the status bar and may start the guide; hiding does
        // nothing extra.
        if(isVisible){
            StatusBarUtils.changeStatusBarColor(activity, UIUtils.getColor(R.color.common_white_full))
            showTutorialView()
        }
    }

    private fun showTutorialView() {
        val config = AppNoviceGuideHelper.getAppNoviceGuideConfig()
        // A true flag means the guide was already shown once, so nothing is drawn.
        if (config.show_org_mime_create)
            return

        val bottomPosCallback: OnBaseCallback = object : OnBaseCallback() {
            override fun getPosition(
                rightMargin: Float, bottomMargin: Float,
                rectF: RectF, marginInfo: HighLight.MarginInfo
            ) {
                marginInfo.rightMargin = 0f
                // Puts the guide layout just under the highlighted strip: its top is the strip's
                // bottom plus offset, with no right margin.
                marginInfo.topMargin = rectF.top + rectF.height() + offset
            }
        }
        HighLight(mHostContext).apply {
            anchor(tutorial_container)
            // The overlay stays until the click callback below calls remove.
            autoRemove(false)
            setOnLayoutCallback(object :
                HighLightInterface.OnLayoutCallback{
                // Highlights are added only after layout so that the strip's position on screen is
                // known.
                override fun onLayouted() {
                    addHighLight(R.id.org_list_scrollbar,
                        R.layout.org_view_tutorial_mine_create_group,bottomPosCallback,object :
                            BaseLightShape(0f,0f,15f){
                            override fun resetRectF4Shape(viewPosInfoRectF: RectF, dx: Float, dy: Float) {
                                // Shrinks the rect horizontally by the display width converted
                                // from px to dip and vertically by dy, e.g. 1080 px at density 3
                                // insets 360 on each side.
                                viewPosInfoRectF.inset(
                                    UIUtils.px2dip(UIUtils.getDisplayWidth()).toFloat(),
                                    dy)
                            }

                            override fun drawShape(bitmap: Bitmap, viewPosInfo: HighLight.ViewPosInfo) {
                                val canvas = Canvas(bitmap)
                                val paint =  Paint(Paint.ANTI_ALIAS_FLAG)
                                paint.isDither = true
                                paint.isAntiAlias = true
                                // The solid blur mask is added only when the shape's blurRadius is
                                // positive.
                                if (blurRadius > 0) {
                                    paint.setMaskFilter(
                                        BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID)
                                    )
                                }

                                //根据周围的空白重绘tab背景
                                val rectF =
                                    viewPosInfo.rectF
                                // Redraws the lit area as the right half of the screen, where the
                                // second tab sits: 1080 px wide gives left 540 and right 1080,
                                // with square corners.
                                rectF.left = (UIUtils.getDisplayWidth() / 2).toFloat()
                                rectF.right = rectF.left+ (UIUtils.getDisplayWidth() / 2).toFloat()
                                canvas.drawRoundRect(rectF, 0f, 0f, paint)
                            }
                        })
                    show()
                    // The flag is set and saved only after show inside onLayouted, so if layout
                    // never completes the guide is tried again on the next visit.
                    config.show_org_mime_create=true
                    AppNoviceGuideHelper.updateAppNoviceGuideConfig(config)
                }
            })
            setClickCallback(object : HighLightInterface.OnClickCallback{
                override fun onClick() {
                    // A tap anywhere on the overlay removes it, since auto removal is off.
                    remove()
                }
            })
        }
    }
}
