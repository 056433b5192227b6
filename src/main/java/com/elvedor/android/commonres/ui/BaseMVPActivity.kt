/*
 * Gives every MVP activity shared setup: it registers with the event bus and the app's activity
 * list in onCreate, observes network state between onStart and onStop, and removes both
 * registrations in onDestroy. setContentView binds an optional title bar whose back button uses
 * the same onBackPressed path as the hardware back key. On Android 8.0 it uses reflection to stop
 * translucent or floating activities from keeping a fixed orientation. Bus events for API error
 * toasts, status messages, loading and session loss are handled only by the activity whose class
 * name matches the current activity, and session loss ends on a sign-in screen that clears the
 * task.
 */
package com.elvedor.android.commonres.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.PermissionReallyDeclinedImpl
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.AppBarUtils
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.SmartTitleBar
import com.elvedor.android.commonsdk.api.APIErrorToast
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.AppManager
import io.galvafen.library.mvp.fragment_handle.FragmentHandleBackUtil
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.base.IBaseActivity
import io.galvafen.library.mvp.util.ActivityUtils
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.galvafen.library.rxpermissions.RuntimePermissionUtil
import io.library.android.net.NetworkManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseMVPActivity<P : IPresenter> : IBaseActivity<P>() {

    /**
     * Stays null when the layout has no qmi_title_bar view, so every toolbar helper below then
     * does nothing.
     */
    private var smartTitleBar: SmartTitleBar? = null
    fun getSmartToolBar() = smartTitleBar
    /**
     * Kept so that a repeated token-invalid event can see a dialog already on screen and skip
     * opening a second one.
     */
    private var logoutDialog: AlertDialog? = null

    /**
     * Every step here runs before super.onCreate, so the bus, the AppManager list, the Oreo
     * orientation reset and the status bar colour are all in place before the base class starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Checked first because registering an already registered subscriber twice is not allowed
        // by the bus.
        if (!BusProvider.getInstance().isRegistered(this)) {
            BusProvider.getInstance().register(this)
        }
        AppManager.getInstance().addActivity(this)
        // Applies only on API 26 exactly and only to translucent or floating windows; other
        // activities keep their manifest orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentOrFloating()) {
                val result = fixOrientation()
                KLog.i("iQmi_Log", "onCreate fixOrientation when Oreo, result = $result")
            }
        }

        // Subclasses override changeStatusColor to return false to keep their own status bar
        // colour.
        if (changeStatusColor()) {
            StatusBarUtils.changeStatusBarColor(this, UIUtils.getColor(R.color.status_bar_color));
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Only the layout-resource overload binds the toolbar; content set with a View must call
     * findAndInitToolBar directly.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        findAndInitToolBar()
    }

    /**
     * Must run after inflation, since it looks the title bar up in the current content view.
     */
    fun findAndInitToolBar(){
        smartTitleBar = findViewById(R.id.qmi_title_bar)
        smartTitleBar?.let {
            it.setLeftLayoutClickListener {
                onBackPressed()
            }

            // Add shadow
            AppBarUtils.setAppBarShadow(applicationContext, it)
        }
    }

    /**
     * Hides only the navigation icon; the left-layout click listener set in findAndInitToolBar
     * stays attached.
     */
    fun hideNavigationIcon() {
        smartTitleBar?.ivToolbarNavigation?.visibility = View.GONE
    }

    /**
     * Hook with a default of true, read once in onCreate.
     */
    open fun changeStatusColor(): Boolean {
        return true
    }

    protected fun setToolBarTitle(titleResId: Int) {
        smartTitleBar?.tvToolbarTitle?.setText(titleResId)
    }

    protected fun setToolBarTitle(title: String) {
        smartTitleBar?.tvToolbarTitle?.text = title
    }

    protected fun setEmptyToolBarTitle() {
        smartTitleBar?.tvToolbarTitle?.text = ""
    }

    /**
     * Returning true asks the base class to ignore the system font-scale setting for every
     * subclass.
     */
    protected override fun ignoreSystemFontScale(): Boolean {
        return true
    }

    /**
     * Skips orientation requests from translucent or floating activities on Android 8.0,
     * which would fail with "Only fullscreen opaque activities can request orientation".
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        // supportOrientationPage always returns false, so on API 26 a translucent or floating
        // activity silently drops every orientation request.
        if (!supportOrientationPage() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            KLog.i("iQmi_Log", "avoid calling setRequestedOrientation when Oreo.")
            return
        }
        super.setRequestedOrientation(requestedOrientation)
    }

    /**
     * Private and constant, so subclasses cannot opt back into orientation requests.
     */
    private fun supportOrientationPage(): Boolean {
        return false
    }

    /**
     * Reaches the private mActivityInfo field of Activity and sets its screenOrientation to
     * unspecified; any reflection failure is printed and reported as false, leaving the
     * orientation unchanged.
     */
    private fun fixOrientation(): Boolean {
        try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Asks the platform whether the window style is translucent or floating by calling the hidden
     * ActivityInfo.isTranslucentOrFloating with the activity's Window attributes; it defaults to
     * false if any lookup or call fails.
     */
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            // Loads the internal Window styleable attribute array by reflection, since it is not
            // part of the public SDK.
            val styleableRes = Class
                .forName("com.android.internal.R\$styleable")
                .getField("Window").get(null) as IntArray
            val ta = obtainStyledAttributes(styleableRes)
            val m = ActivityInfo::class.java.getMethod(
                "isTranslucentOrFloating",
                TypedArray::class.java
            )
            m.isAccessible = true
            isTranslucentOrFloating = m.invoke(null, ta) as Boolean
            ta.recycle()
            m.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isTranslucentOrFloating
    }

    /**
     * Routes a back key press to [onBackPressed].
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Fragments that handle back first get to consume the press; only when none does is the
     * keyboard hidden and the activity finished with a slide-to-right transition.
     */
    override fun onBackPressed() {
        // finish current activity.
        if (!FragmentHandleBackUtil.handleBackPress(this)) {
            KeyboardUtils.hideSoftInput(this)
            finish()
            overridePendingTransition(R.anim.cbase__slide_in_from_left, R.anim.cbase__slide_out_to_right)
        }
    }

    /**
     * Network observation is tied to visibility: registered here and removed in the matching
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        // for check network state.
        val instance = NetworkManager.getDefault()
        instance.registerObserver(this)
    }

    override fun onStop() {
        super.onStop()
        val instance = NetworkManager.getDefault()
        instance.unregisterObserver(this)
    }

    /**
     * Unregisters from the bus before super.onDestroy, so no event handler runs on a destroyed
     * activity.
     */
    override fun onDestroy() {
        AppManager.getInstance().removeActivity(this)
        BusProvider.getInstance().unregister(this)
        super.onDestroy()
        // Dismisses any global status or loading UI that this activity may have opened through
        // UIHelper.
        UIHelper.hideStatus()
        UIHelper.hideLoading()

    }


    /**
     * @param permissionName         the dangerous permission name to be requested
     * @param explanationMessage     the message that you want to show, in order to explain the business logic
     * To user if the permission is about to being requested
     * null or empty value will not trigger Toast
     * @param iPermissionResultCallBack the [callback] that receives any event of [onRequestPermissionSuccess], [onRequestPermissionFailureWithAskNeverAgain], [onRequestPermissionFailure]
     */
    fun requestSinglePermission(
        permissionName: String,
        explanationMessage: String? = null,
        iPermissionReallyDeclinedCallBack: ((String) -> Unit)? = PermissionReallyDeclinedImpl(),
        iPermissionResultCallBack: (Boolean) -> Unit
    ) {
        // The ask-never-again failure runs the declined callback first, then reports false; a
        // plain failure reports only false. Passing null for the declined callback skips it, while
        // the default uses PermissionReallyDeclinedImpl.
        RuntimePermissionUtil(this).requestSinglePermission(
            permissionName,
            explanationMessage,
            object : RuntimePermissionUtil.RequestPermission {
                override fun onRequestPermissionSuccess() {
                    iPermissionResultCallBack(true)

                }

                override fun onRequestPermissionFailureWithAskNeverAgain(permissionName: String) {
                    iPermissionReallyDeclinedCallBack?.invoke(permissionName)
                    iPermissionResultCallBack(false)
                }

                override fun onRequestPermissionFailure(permissionName: String) {
                    iPermissionResultCallBack(false)
                }
            })
    }


    /*************************************************event bus******************************************************************/

    @Subscribe
    fun onShowAPIErrorToastEvent(event: CommonBusEvent.ShowAPIErrorToastEvent) {
        // Every registered activity receives the event, but only the one whose simple class name
        // equals the current activity name shows the toast; values other than the four listed are
        // ignored.
        if (this::class.java.simpleName == ActivityUtils.getCurrentActivityName()) when (event.apiErrorToast) {
            APIErrorToast.TimeoutError -> ToastHelper.toastMessage(R.string.timeout_error)
            APIErrorToast.ServerError -> ToastHelper.toastMessage(R.string.server_error)
            APIErrorToast.PathNotFoundError -> ToastHelper.toastMessage(R.string.not_find_url_path_error)
            APIErrorToast.UnknownError -> ToastHelper.toastMessage(R.string.unknown_error)
            else -> {

            }
        }
    }


    @Subscribe
    fun onShowMessageEvent(event: CommonBusEvent.ShowMessageEvent) {
        // Any status dialog already shown is hidden even when the event has neither text nor a
        // resource id, so an empty event just clears it.
        if (this::class.java.simpleName == ActivityUtils.getCurrentActivityName()) {
            UIHelper.hideStatus()
            val msgId = event.msgId
            // Text takes precedence over msgId, e.g. an event with msg "x" and msgId set shows
            // "x"; msgId is used only when msg is null or empty.
            if (!TextUtils.isEmpty(event.msg)) {
                UIHelper.showStatusDialog(
                    this,
                    event.type,
                    event.msg.orEmpty()
                )
            } else if (msgId != null) {
                UIHelper.showStatusDialog(
                    this,
                    event.type,
                    this.getString(msgId).orEmpty()
                )
            }
        }
    }

    @Subscribe
    fun onShowLoadingEvent(event: CommonBusEvent.ShowLoadingEvent) {
        // The show flag decides between opening and hiding the shared loading view; both act only
        // in the current activity.
        if (this::class.java.simpleName == ActivityUtils.getCurrentActivityName()) {
            if (event.show) {
                UIHelper.showLoading(this)
            } else {
                UIHelper.hideLoading()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppComeForegroundEvent(event: CommonBusEvent.AppComeForegroundEvent) {
        // The current-activity check means the purchase sync runs once per foreground event rather
        // than once for each activity on the stack.
        if (this::class.java.simpleName == ActivityUtils.getCurrentActivityName() && AppUtils.isAppForeground()) {
            UserActiveStoreUtil.syncUserBoughtCommodities()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTokenInvalidEvent(event: CommonBusEvent.TokenInvalidEvent) {
        if (this::class.java.simpleName == ActivityUtils.getCurrentActivityName() && AppUtils.isAppForeground()) {
            // The dialog is not cancelable and ignores outside touches, so while it is showing,
            // repeated events return here until OK is pressed.
            if (logoutDialog?.isShowing == true) return
            (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.clearAndLogout()
            // Logout of the IM service happens before the dialog appears; OK opens sign-in with
            // NEW_TASK and CLEAR_TASK, so the previous task's activities are cleared.
            logoutDialog = AlertDialog.Builder(this)
                .setMessage("您的账户已过期，请重新登录")
                .setPositiveButton(
                    R.string.common_ok
                ) { _, _ ->
                    ARouter.getInstance().build("/iInc/SignIn")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .navigation()
                    finish()
                }
                .setCancelable(false)
                .create()
            logoutDialog?.setCanceledOnTouchOutside(false)
            logoutDialog?.show()
        }

    }

    /**
     * Signs the user out when the IM account was kicked or otherwise invalidated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onIMUserExceptionEvent(event: CommonBusEvent.IMUserExceptionEvent) {
        // The two kicked codes sign out at once with a toast and no dialog, also clearing
        // AppAccount; all other codes go to showExceptionDialog.
        if (this@BaseMVPActivity::class.java.simpleName == ActivityUtils.getCurrentActivityName()
            && AppUtils.isAppForeground()
        ) {
            when (event.exception) {
                "kicked_by_another_device", "kicked_by_change_password" -> {
                    ToastHelper.toastMessage("账号已在其他设备登录，请检查账号泄露风险！")
                    (ARouter.getInstance().build("/iIM/ServiceIMPL")
                        .navigation() as? IMServiceAIDL)?.clearAndLogout()
                    AppAccount.clear()
                    ARouter.getInstance().build("/iInc/SignIn")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .navigation()
                    finish()
                }

                else -> {
                    showExceptionDialog(event.exception)
                }

            }
        }
    }

    private fun showExceptionDialog(exceptionType: String) {
        /**
        "user_forbidden": the user is banned
        "conflict": the account is signed in on another device, e.g. found when reconnecting after being kicked
        "account_removed": the user was deleted
         */
        val message = when (exceptionType) {
            "user_forbidden" -> "此用户被服务器限制连接"
            "conflict" -> "同一帐号已在其他设备登录"
            "account_removed" -> "此用户已被移除"
            else -> ""
        }
        // Unknown codes map to an empty message and return here before any logout, so only the
        // three listed codes end the session.
        if (message.isEmpty()) return
        (ARouter.getInstance().build("/iIM/ServiceIMPL")
            .navigation() as? IMServiceAIDL)?.clearAndLogout()
        AppAccount.clear()
        // The confirm button opens sign-in as a fresh task and finishes this activity; the dialog
        // is added through supportFragmentManager with an empty tag.
        CommonActionsDialog.generate {
            this.setTitle("下线通知")
            this.setContent(message)
            this.setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                ARouter.getInstance().build("/iInc/SignIn")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .navigation()
                finish()
            }
            this.create()
        }
            .show(supportFragmentManager, "")
    }
}
