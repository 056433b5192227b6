/*
 * Shows the withdrawal result screen. Its only behavior is a back button; it loads no data and
 * sets up no component.
 */
package com.elvedor.android.usercenter.ui.wallet

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.usercenter.R
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import kotlinx.android.synthetic.main.inc_activity_wallet_withdraw_result.*

class IncWalletWithdrawResultActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_wallet_withdraw_result
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initListener() {
        // The on-screen back button leaves the screen just as the system back action does.
        backBtn.onClick { onBackPressed() }
    }

    override fun initData() {

    }

    override fun initView() {

    }
}
