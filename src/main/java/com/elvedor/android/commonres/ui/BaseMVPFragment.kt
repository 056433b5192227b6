/*
 * Base MVP fragment that ties each view to the event bus and to a shared title bar. It registers
 * for events in onCreateView and unregisters in onDestroyView, so events arrive only while the
 * view exists. It keeps the bar with id qmi_title_bar for the protected title helpers, which do
 * nothing when the layout has no such bar. requestSinglePermission reduces the permission
 * library's three outcomes to one boolean callback.
 */
package com.elvedor.android.commonres.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.helper.PermissionCallback
import com.elvedor.android.commonres.helper.PermissionReallyDeclinedImpl
import com.elvedor.android.commonres.util.AppBarUtils
import com.elvedor.android.commonres.widget.SmartTitleBar
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.EmptyEvent

import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.base.IBaseFragment
import io.galvafen.library.rxpermissions.RuntimePermissionUtil

import org.greenrobot.eventbus.Subscribe

abstract class BaseMVPFragment<P : IPresenter> : IBaseFragment<P>() {
    private var smartTitleBar: SmartTitleBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        //初始化EventBus
        if (!BusProvider.getInstance().isRegistered(this)) {
            BusProvider.getInstance().register(this)
        }


        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs before super, so the title bar field is already set while the base class's
        // onViewCreated runs.
        findAndInitToolBar(view)
        super.onViewCreated(view, savedInstanceState)
    }

    protected fun getSmartToolBar(): SmartTitleBar? {
        return smartTitleBar
    }

    private fun findAndInitToolBar(view: View) {
        smartTitleBar = view.findViewById(R.id.qmi_title_bar)
        smartTitleBar?.apply {
            setLeftLayoutClickListener(object : android.view.View.OnClickListener {
                override fun onClick(view: android.view.View) {
                    // The left area of the bar acts as back navigation for the host activity. If
                    // the fragment has no activity, the safe call makes the click do nothing.
                    activity?.onBackPressed()
                }
            })
        }
        // 设置阴影
        smartTitleBar?.apply {
            AppBarUtils.setAppBarShadow(mHostContext, this)
        }
    }

    protected fun hideNavigationIcon() {
        getSmartToolBar()?.ivToolbarNavigation?.visibility = View.GONE
    }

    protected fun setToolBarTitle(@StringRes title: Int) {
        getSmartToolBar()?.tvToolbarTitle?.setText(title)
    }

    protected fun setToolBarTitle(title: String) {
        getSmartToolBar()?.tvToolbarTitle?.setText(title)
    }

    protected fun setEmptyToolBarTitle() {
        getSmartToolBar()?.tvToolbarTitle?.setText("")
    }

    /**
     * This empty handler gives the class at least one subscriber method, which EventBus requires
     * of anything it registers. Subclasses can add their own handlers.
     */
    @Subscribe
    fun onBusEvent(event: EmptyEvent) {
    }

    override fun onDestroyView() {
        BusProvider.getInstance().unregister(this)
        super.onDestroyView()
    }

    fun requestSinglePermission(permissionName: String,
                                explanationMessage: String? = null,
                                iPermissionReallyDeclinedCallBack: ((String) -> Unit)? = PermissionReallyDeclinedImpl(),
                                iPermissionResultCallBack: PermissionCallback) {
        RuntimePermissionUtil(this).requestSinglePermission(permissionName,
                explanationMessage,
                object : RuntimePermissionUtil.RequestPermission {
                    // When the user has chosen never to be asked again, the declined callback runs
                    // first and then the result is reported as false. Passing null for that
                    // callback skips it.
                    override fun onRequestPermissionFailureWithAskNeverAgain(permissionName: String) {
                        iPermissionReallyDeclinedCallBack?.invoke(permissionName)
                        iPermissionResultCallBack.invoke(false)
                    }

                    override fun onRequestPermissionSuccess() {
                        iPermissionResultCallBack.invoke(true)
                    }

                    override fun onRequestPermissionFailure(permissionName: String) {
                        iPermissionResultCallBack.invoke(false)
                    }
                })
    }

}
