/*
 * Shows a group introduction, taken from the launching intent, as read-only text. The other
 * lifecycle hooks are empty, so no presenter or data loading takes part.
 */
package com.elvedor.android.org.ui.detail

import android.widget.TextView

import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.org.R

import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

class OrgGroupIntroductionActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read from the intent on first access and then kept; it falls back to an empty string when
     * the extra is absent.
     */
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_introduction
    }

    override fun initView() {
        // A missing "orgIntroduction" extra yields empty text rather than null.
        findViewById<TextView>(R.id.tv_group_introduction).text = intent.getStringExtra("orgIntroduction") ?: ""
    }

    override fun initListener() {

    }

    override fun initData() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

}
