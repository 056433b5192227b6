/*
 * Shows a group announcement, passed in through the launching intent, as read-only text. The
 * toolbar's right-side text acts as a close button. The other hooks are empty, so no presenter or
 * data loading takes part.
 */
package com.elvedor.android.org.ui.detail

import android.view.View
import android.widget.TextView

import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.org.R

import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

class OrgGroupAnnouncementActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_announcement
    }

    override fun initView() {
        // Safe call: when no toolbar is returned, no close listener is attached.
        getSmartToolBar()?.setRightTextClickListener(View.OnClickListener {
            finish()
        })

        // A missing "orgAnnouncement" extra shows empty text instead of null.
        findViewById<TextView>(R.id.tv_group_announcement).text = intent.getStringExtra("orgAnnouncement") ?: ""
    }

    override fun initListener() {

    }

    override fun initData() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

}
