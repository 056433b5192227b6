/*
 * Lets the user pick one of up to three ways to join a group, as offered by the launching intent.
 * Each way is a row that starts hidden and is shown only when its extra ("orgWayQuestion",
 * "orgWayCipher" or "orgWayMoney") is present. Tapping a row forwards "hx_group_id" and that row's
 * OrgJoinWay value, under the single key "orgJoinWay", to OrgRequestJoinGroupActivity, then closes
 * this screen.
 */
package com.elvedor.android.org.ui.search

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgJoinWay
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

class OrgChooseJoinWayActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId() = R.layout.org_activity_choose_join_way

    /**
     * All rows start hidden so that a way missing from the intent never appears; initData reveals
     * only the ways the intent carries.
     */
    override fun initView() {
        findViewById<RelativeLayout>(R.id.rl_way_question).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_way_cipher).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_way_money).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.rl_way_question).onClick {
            // The cast picks the OrgJoinWay subtype for this row, and the row is shown only when
            // "orgWayQuestion" is present. finish() removes this screen, so going back skips it.
            openActivity(Intent(this, OrgRequestJoinGroupActivity::class.java).putExtra("hx_group_id", intent.getStringExtra("hx_group_id")).putExtra("orgJoinWay", intent.getSerializableExtra("orgWayQuestion") as OrgJoinWay.Question))
            finish()
        }
        findViewById<RelativeLayout>(R.id.rl_way_cipher).onClick {
            openActivity(Intent(this, OrgRequestJoinGroupActivity::class.java).putExtra("hx_group_id", intent.getStringExtra("hx_group_id")).putExtra("orgJoinWay", intent.getSerializableExtra("orgWayCipher") as OrgJoinWay.Cipher))
            finish()
        }
        findViewById<RelativeLayout>(R.id.rl_way_money).onClick {
            openActivity(Intent(this, OrgRequestJoinGroupActivity::class.java).putExtra("hx_group_id", intent.getStringExtra("hx_group_id")).putExtra("orgJoinWay", intent.getSerializableExtra("orgWayMoney") as OrgJoinWay.Money))
            finish()
        }
    }

    /**
     * Each check is independent, so any mix of the three ways, including none, can be shown.
     */
    override fun initData() {
        if (intent.hasExtra("orgWayQuestion")) {
            findViewById<RelativeLayout>(R.id.rl_way_question).visibility = View.VISIBLE
        }
        if (intent.hasExtra("orgWayCipher")) {
            findViewById<RelativeLayout>(R.id.rl_way_cipher).visibility = View.VISIBLE
        }
        if (intent.hasExtra("orgWayMoney")) {
            findViewById<RelativeLayout>(R.id.rl_way_money).visibility = View.VISIBLE
        }
    }

    /**
     * The empty body sets up no dependencies for this screen.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {}

}
