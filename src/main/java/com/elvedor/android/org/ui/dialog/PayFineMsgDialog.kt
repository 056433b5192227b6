/*
 * Shows a fine-payment prompt as a dialog-styled activity opened by route. initView binds two
 * image buttons: dismiss closes it, and the action button passes the received amount and report id
 * on to OrgPayFineActivity, then closes. Each touch-down is checked against the on-screen bounds
 * of dialogRootView before normal dispatch.
 */
package com.elvedor.android.org.ui.dialog

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.org.R
import com.elvedor.android.org.ui.notification.OrgPayFineActivity
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.UIUtils

@Route(path = ARouterPathConstants.PATH_ORG_PAY_FINE_DIALOG)
class PayFineMsgDialog : BaseMVPActivity<IPresenter>() {
    /**
     * Private and never reassigned here, so touch-downs outside the content are always swallowed.
     */
    private var isCancelableTouchOutSide = false
    /**
     * Null until initView runs; while null, isTouchPointInView returns false, so every touch-down
     * counts as outside.
     */
    private var dialogRootView: View? = null

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun getLayoutResourceId(): Int = R.layout.org_dialog_pay_fine_msg

    override fun initView() {
        val ivDismiss: ImageView = findViewById(R.id.ivDismiss)
        val actionBtn: ImageView = findViewById(R.id.iv_action)
        ivDismiss.onClick { finish() }
        actionBtn.onClick {
            // If the extras are absent, the amount falls back to 0.0 and the report id is null.
            val intent = Intent(this, OrgPayFineActivity::class.java)
                .putExtra("app_pay_money", this@PayFineMsgDialog.intent.getDoubleExtra("app_pay_money", 0.0))
                .putExtra("report_id", this@PayFineMsgDialog.intent.getStringExtra("report_id"))
            openActivity(intent)
            // Finishing after the launch means returning from the payment screen does not show
            // this prompt again.
            finish()
        }
        val ivBg: ImageView = findViewById(R.id.iv_bg)
        // Width is display width minus 30dp on each side; if dip2Px(30) gives 90px on a 1080px
        // display, the background is 1080 - 180 = 900px wide.
        ivBg.layoutParams = ConstraintLayout.LayoutParams(UIUtils.getDisplayWidth() - UIUtils.dip2Px(30) * 2, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        dialogRootView = findViewById<View>(R.id.dialogRootView)
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    // Swallows touches that start outside the dialog content unless outside touches may cancel it
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the touch-down is filtered; later events of the gesture go straight to super.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            if (!isTouchPointInView(dialogRootView, ev) && !isCancelableTouchOutSide) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Raw coordinates are screen-based, matching getLocationOnScreen, and edges count as inside
     * because the comparisons are inclusive.
     */
    private fun isTouchPointInView(view: View?, ev: MotionEvent): Boolean {
        if (view != null) {
            val location = intArrayOf(0, 0)
            view.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + view.measuredWidth
            val bottom = top + view.measuredHeight
            if (ev.rawY >= top && ev.rawY <= bottom && ev.rawX >= left
                && ev.rawX <= right
            ) {
                return true
            }
        }
        return false
    }

    // Back press is ignored so the dialog can only be closed via its buttons
    override fun onBackPressed() {

    }
}
