/*
 * Shows a bind confirmation dialog and, on confirm, hands the entered WeChat account back to the
 * caller with no network request. The field is read only when the confirm button is pressed. Its
 * text is set as the result extra with RESULT_OK, and the activity then finishes.
 */
package com.elvedor.android.usercenter.ui.wallet

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.usercenter.R
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.UIUtils

class IncBindWeChatActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId() = R.layout.inc_activity_bind_wechat

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initListener() {
        findViewById<TextView>(R.id.bindWeChatNow).onClick {
            // The input is neither read nor checked before the dialog opens, so an empty field
            // comes back as an empty string.
            val dialog = CommonActionsDialog.generate {
                setTitle("绑定确认")
                setTitleTextColor(UIUtils.getColor(R.color.common_text_primary))
                setContent("提现账号绑定后暂不支持修改，建议通过复制粘贴的方式进行绑定操作，谨防出错！提现账号不会被他人看到，请放心绑定！")
                setContentTextColor(UIUtils.getColor(R.color.common_text_primary))
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    // The WeChat account input lives in this activity's layout
                    setResult(Activity.RESULT_OK, Intent().putExtra("result", this@IncBindWeChatActivity.findViewById<EditText>(R.id.etWeChatValue).text.toString()))
                    // Finishing right after setResult delivers the account to the screen that
                    // started this one for a result.
                    finish()
                }
                create()
            }
            dialog.show(supportFragmentManager, "")
        }
    }

    override fun initView() {

    }

    override fun initData() {
    }

}
