/*
 * Shows a routed activity laid out as a dialog panel that offers a way to the recharge screen.
 * initView sizes the background image and keeps the root panel, which dispatchTouchEvent then uses
 * to swallow presses outside it. The back key is ignored, so the panel's two image buttons are the
 * only ways to close it.
 */
package com.elvedor.android.org.ui.dialog

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.org.R

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.UIUtils

/**
 * 知识币不足的弹窗
 */
@Route(path = ARouterPathConstants.PATH_ORG_GOLD_LACK_DIALOG)
class GoldLackMsgDialog : BaseMVPActivity<IPresenter>() {

    private var dialogRootView: View? = null

    /**
     * Stays false in this class, so outside presses are always swallowed.
     */
    private var isCancelableTouchOutSide = false

    /**
     * Left empty so back never finishes this screen.
     */
    override fun onBackPressed() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {

    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_dialog_gold_lack_msg
    }

    override fun initListener() {

    }

    override fun initView() {
        val ivDismiss = findViewById<ImageView>(R.id.ivDismiss)
        val ivAction = findViewById<ImageView>(R.id.iv_action)

        ivDismiss.onClick {
            finish()
        }

        ivAction.onClick {
            // Starts the recharge route before finishing, so this screen leaves the stack once
            // navigation begins.
            ARouterUtils.navigationWithDefaultAnim("/iInc/GoldRecharge", -1, null)
            finish()
        }

        val ivBg = findViewById<ImageView>(R.id.iv_bg)
        // Width is the display width minus twice dip2Px(30); height follows the image.
        ivBg.layoutParams = ConstraintLayout.LayoutParams(
            UIUtils.getDisplayWidth() - UIUtils.dip2Px(30) * 2,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        // Needed by the hit test; while it is null, isInRange returns false and every press counts
        // as outside.
        dialogRootView = findViewById(R.id.dialogRootView)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Inclusive hit test in screen coordinates using the measured size: a view at (100, 400)
        // measuring 800 by 600 covers x 100..900 and y 400..1000, so a down at rawX 950 is
        // outside.
        val isInRange: (View?, MotionEvent) -> Boolean = { view, event ->
            var flag = false
            if (view != null) {
                val location = intArrayOf(0, 0)
                view.getLocationOnScreen(location)
                val left = location[0]
                val top = location[1]
                val right = left + view.measuredWidth
                val bottom = top + view.measuredHeight
                if (event.rawY >= top && event.rawY <= bottom
                    && event.rawX >= left && event.rawX <= right) {
                    flag = true
                }
            }
            flag
        }

        // Only ACTION_DOWN is consumed, and only when it lands outside the panel; later events of
        // the same gesture still go to super.
        return if (ev != null && ev.action == MotionEvent.ACTION_DOWN
            && !isInRange(dialogRootView, ev)
            && !isCancelableTouchOutSide) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
