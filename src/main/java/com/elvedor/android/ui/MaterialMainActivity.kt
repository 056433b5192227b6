package com.elvedor.android.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.R
import com.elvedor.android.commonres.app.AppConstants
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.event.CommonBusEvent
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 首页：消息、群组、商城、我的四个 Tab。每个 Tab 的页面按其路由取得，选中时才创建；
 * Intent 的 [AppConstants.CHOOSE_MAIN_TAB]（TabKey 的名字）决定打开哪个 Tab。
 */
@Route(path = ARouterPathConstants.PATH_APP_HOME)
class MaterialMainActivity : BaseMVPActivity<IPresenter>() {

    private val tabPaths = mapOf(
        TabKey.IM to ARouterPathConstants.PATH_IM_RECENT_MESSAGE,
        TabKey.ORG to ARouterPathConstants.PATH_ORG_CONTACTS,
        TabKey.SHOPPING to ARouterPathConstants.PATH_ISP_SHOPPING,
        TabKey.USER_CENTER to ARouterPathConstants.PATH_INC_USER_CENTER
    )
    private val tabViews = mutableMapOf<TabKey, TextView>()
    private var currentTab: TabKey? = null

    override fun getLayoutResourceId(): Int = R.layout.app_activity_main

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
        tabViews[TabKey.IM] = findViewById(R.id.tab_im)
        tabViews[TabKey.ORG] = findViewById(R.id.tab_org)
        tabViews[TabKey.SHOPPING] = findViewById(R.id.tab_shopping)
        tabViews[TabKey.USER_CENTER] = findViewById(R.id.tab_user_center)
    }

    override fun initListener() {
        tabViews.forEach { (key, view) -> view.setOnClickListener { selectTab(key) } }
    }

    override fun initData() {
        selectTab(chosenTab(intent) ?: TabKey.IM)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        chosenTab(intent)?.let { selectTab(it) }
    }

    private fun chosenTab(intent: Intent): TabKey? =
        TabKey.values().firstOrNull { it.name == intent.getStringExtra(AppConstants.CHOOSE_MAIN_TAB) }

    private fun selectTab(key: TabKey) {
        if (key == currentTab) return
        val transaction = supportFragmentManager.beginTransaction()
        currentTab?.let { old -> supportFragmentManager.findFragmentByTag(old.name)?.let { transaction.hide(it) } }
        val shown = supportFragmentManager.findFragmentByTag(key.name)
        if (shown != null) {
            transaction.show(shown)
        } else {
            (ARouter.getInstance().build(tabPaths.getValue(key)).navigation() as? Fragment)?.let {
                transaction.add(R.id.fl_main_content, it, key.name)
            }
        }
        transaction.commitNowAllowingStateLoss()
        currentTab = key
        tabViews.forEach { (k, view) -> view.isSelected = k == key }
    }

    /** Signing out closes home; a new sign-in drops the tabs made for the account before and shows the tab again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginOrLogoutEvent(event: CommonBusEvent.LoginOrLogoutEvent) {
        if (!event.authorizated) {
            finish()
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        TabKey.values().forEach { key -> supportFragmentManager.findFragmentByTag(key.name)?.let { transaction.remove(it) } }
        transaction.commitNowAllowingStateLoss()
        val shown = currentTab ?: TabKey.IM
        currentTab = null
        selectTab(shown)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnreadMsgCountEvent(event: CommonBusEvent.UnreadMsgCountEvent) {
        // the IM tab's rows have a tv_unread_count too: the badge is the one beside the tab
        val badge = (findViewById<View>(R.id.tab_im).parent as View).findViewById<TextView>(R.id.tv_unread_count)
        badge.text = if (event.unreadCount > 99) "99+" else event.unreadCount.toString()
        badge.visibility = if (event.unreadCount > 0) View.VISIBLE else View.GONE
    }
}
