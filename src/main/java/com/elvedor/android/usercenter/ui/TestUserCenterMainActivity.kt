/*
 * Shows the user center to a signed-in account and sends anyone else to sign-in. initView makes
 * the choice on start: if AppAccount is authenticated, it puts IncUserCenterFragment into
 * test_inc_center; if not, it opens IncSignInActivity and closes itself.
 */
package com.elvedor.android.usercenter.ui

import android.content.Intent
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.ui.auth.IncSignInActivity
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

class TestUserCenterMainActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId() = R.layout.inc_activity_test_main

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
        if (AppAccount.isAuthenticated()) {
            // The null check keeps a recreated activity, whose fragment manager has already
            // restored the fragment, from adding a second copy on top.
            if (supportFragmentManager.findFragmentById(R.id.test_inc_center) == null) supportFragmentManager.beginTransaction()
                .add(R.id.test_inc_center, IncUserCenterFragment())
                .commit()
        } else {
            openActivity(Intent(this, IncSignInActivity::class.java))
            // Finishing here means leaving the sign-in screen does not return to this
            // unauthenticated screen.
            finish()
        }
    }

    override fun initData() {}

    override fun initListener() {}
}
