/*
 * Shows error messages and two progress HUDs. Error helpers either post a ShowMessageEvent on the
 * bus, leaving the display to whatever subscriber handles it, or toast directly. Exceptions passed
 * to them are logged first. The loading HUD and the status HUD are each kept in one static field,
 * so at most one of each is tracked at a time; hideLoading and hideStatus dismiss them and clear
 * the field.
 */
package com.elvedor.android.commonres.util

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.Log
import android.widget.ProgressBar

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.ui.dialog.StatusView
import com.elvedor.android.commonres.widget.hkd.KProgressHUD
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.event.StatusDialogType

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.util.ToastHelper

import kotlin.jvm.JvmStatic

/**
 * Common Util Object
 */
object UIHelper {

    /**
     * showLoading refuses to build a second one while this one is showing.
     */
    private var progressHud: KProgressHUD? = null
    /**
     * Replaced rather than stacked: showStatusDialog dismisses the previous one before creating
     * another.
     */
    private var statusHud: KProgressHUD? = null

    @JvmStatic
    fun showUnknownError(e: Exception? = null) {
        // Logging needs an exception, but the message is shown either way.
        if (e != null) {
            KLog.e("iQmiError", Log.getStackTraceString(e))
        }
        BusProvider.getInstance().post(CommonBusEvent.ShowMessageEvent(
                type = StatusDialogType.error,
                msgId = R.string.unknown_error
        ))
    }

    @JvmStatic
    fun showUnknownErrorWithToast(e: Exception? = null) {
        if (e != null) {
            KLog.e("iQmiError", Log.getStackTraceString(e))
        }
        ToastHelper.toastMessage(R.string.unknown_error)
    }

    @JvmStatic
    fun showDataParseError() {
        BusProvider.getInstance().post(CommonBusEvent.ShowMessageEvent(
                type = StatusDialogType.error,
                msgId = R.string.parse_error
        ))
    }

    @JvmStatic
    fun showDataParseErrorWithToast() {
        ToastHelper.toastMessage(R.string.parse_error)
    }

    @JvmStatic
    fun showLoading(context: Context, msg: String? = null, msgId: Int? = null, autoDismiss: Boolean = false, autoDismissTime: Int = 2000, listener: DialogInterface.OnDismissListener? = null, cancellable: Boolean = true) {
        //避免因为context是application会导致的异常
        if (context is Application) {
            return
        }
        // A repeated call while the HUD is up is ignored, so its msg, listener and other settings
        // are dropped.
        if (progressHud?.isShowing == true) {
            return
        }
        // The label comes from msg if given, otherwise from msgId; with both null no label is set.
        progressHud = KProgressHUD.create(context)
                .setStyle(context, KProgressHUD.Style.iLoading)
                .setCustomView(ProgressBar(context))
                .setLabel(msg ?: if (msgId != null) context.resources.getString(msgId) else null)
                .setBackgroundColor(Color.TRANSPARENT)
                .setAutoDismiss(autoDismiss)
                .setAutoDismissTime(autoDismissTime)//this is apply if auto dismiss is true
                .setCancellable(cancellable)
                .setDismissListener(listener)
                .setDimAmount(0.5f)
                .show()
    }

    @JvmStatic
    fun hideLoading() {
        if (progressHud?.isShowing == true) {
            progressHud?.dismiss()
        }
        // Cleared even when not showing, such as after an auto-dismiss or cancel, so the next
        // showLoading starts fresh.
        progressHud = null
    }

    @JvmStatic
    fun hideStatus() {
        if (statusHud?.isShowing == true) {
            statusHud?.dismiss()
        }
        statusHud = null
    }

    fun isStatusDialogShowing(): Boolean {
        // After its 2000 ms auto-dismiss the HUD is still held but no longer showing, so this
        // reports false.
        return statusHud?.isShowing == true
    }

    @JvmStatic
    fun showStatusDialog(context: Context, statusType: StatusDialogType, statusLabel: String, listener: DialogInterface.OnDismissListener? = null) {
        // Only the newest status is visible; clearing the field first leaves it null if building
        // the next HUD fails.
        statusHud?.dismiss()
        statusHud = null
        // Dismisses itself after 2000 ms; the listener runs on that dismissal, as well as on a
        // cancel or hideStatus.
        statusHud = KProgressHUD.create(context)
                .setStyle(context, KProgressHUD.Style.Status)
                .setCustomView(StatusView(context, statusType.name))
                .setLabel(statusLabel)
                .setAutoDismiss(true)
                .setAutoDismissTime(2000)//this is apply if auto dismiss is true
                .setDismissListener(listener)
                .setCancellable(true)
                .setDimAmount(0.5f)
                .show()
    }
}
