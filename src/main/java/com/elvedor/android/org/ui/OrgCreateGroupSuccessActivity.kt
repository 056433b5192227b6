/*
 * Screen shown after a group is created, with no back icon and only a right-hand toolbar button
 * that leaves the screen. Tapping the open-org text opens the group whose id came with the
 * launching intent through an IM service looked up by route, then closes the screen. On data load
 * it shows a one-time highlight tutorial over that text, gated by a saved flag that is set once
 * the tutorial is shown.
 */
package com.elvedor.android.org.ui

import android.graphics.RectF
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.AppNoviceGuideHelper
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.org.R

import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.RectLightShape

/**
 * 创建组织/厂队成功界面
 */
class OrgCreateGroupSuccessActivity : BaseMVPActivity<IPresenter>() {
    /**
     * A missing extra becomes an empty string, which the click handler treats as no group to open.
     */
    private val hx_group_id: String by lazy {
        intent.getStringExtra("hx_group_id").orEmpty()
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_create_group_success
    }

    override fun initView() {
        hideNavigationIcon()
        getSmartToolBar()?.tvToolbarRightBtn?.text = "完成"
        getSmartToolBar()?.setRightTextVisibility(View.VISIBLE)
        // With the navigation icon hidden, this right-hand text is the toolbar's way out.
        getSmartToolBar()?.setRightTextClickListener {
            onBackPressed()
        }
    }

    override fun initListener() {
        val tvOpenOrg: TextView = findViewById(R.id.tv_open_org)
        tvOpenOrg.onClick {
            if (!TextUtils.isEmpty(hx_group_id)) {
                // The as? cast gives null when the routed object is not an IMServiceAIDL, and the
                // open call is then skipped.
                val imService: IMServiceAIDL? = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                imService?.openEMGroup(hx_group_id)
            }
            // Runs whether or not a group was opened, so the tap always closes this screen.
            finish()
        }
    }

    override fun initData() {
        showTutorialView()
    }

    /**
     * 新手教程
     * */
    private fun showTutorialView(){
        val appNoviceGuideConfig = AppNoviceGuideHelper.appNoviceGuideConfig
        // True means the tutorial was already shown once, so it is never repeated.
        if(appNoviceGuideConfig.show_org_create_success){
            return
        }

        val bottomPosCallback: OnBaseCallback = object : OnBaseCallback() {
            override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
                marginInfo.rightMargin = 0f
                // Places the tutorial view just under the anchor view: a view with top 300 and
                // height 48 gives a top margin of 348 plus offset.
                marginInfo.topMargin = rectF.top + rectF.height() + offset
            }
        }

        val light = HighLight(this)
        // Taps do not dismiss the highlight by themselves; the click callback below removes it.
        light.autoRemove(false)
        light.anchor(findViewById(R.id.tutorial_container))
        light.setClickCallback(object : HighLightInterface.OnClickCallback {
            override fun onClick() {
                light.remove()
            }
        })

        light.setOnLayoutCallback(object : HighLightInterface.OnLayoutCallback {
            // The highlight is added, shown and the flag saved only when this layout callback
            // fires; if it never fires, the tutorial is tried again on the next visit.
            override fun onLayouted() {
                light.addHighLight(
                    R.id.tv_open_org, R.layout.org_view_tutorial_create_success,
                    bottomPosCallback,RectLightShape(0f,0f,15f,0f,0f)
                )
                light.show()

                //更新新手引导显示状态
                appNoviceGuideConfig.show_org_create_success = true
                AppNoviceGuideHelper.updateAppNoviceGuideConfig(appNoviceGuideConfig)
            }
        })
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
