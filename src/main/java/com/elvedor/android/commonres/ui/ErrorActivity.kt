/*
 * Crash screen that CustomActivityOnCrash opens after an uncaught exception. All the work happens
 * in initData. It reads the restart target and the error report from the launching intent, logs
 * the report and sends it to analytics, and sets up the restart and details buttons.
 */
package com.elvedor.android.commonres.ui

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.app.AlertDialog
import android.content.DialogInterface

import cat.ereza.customactivityoncrash.CustomActivityOnCrash

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.app.AppEnv
import com.umeng.analytics.MobclickAgent

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.ToastHelper

class ErrorActivity : BaseMVPActivity<IPresenter>() {

  override fun initData() {
    val button = findViewById<Button>(R.id.error_activity_restart_button)
    val restartActivityClass = CustomActivityOnCrash.getRestartActivityClassFromIntent(intent)
    // With a restart class, the button closes this screen and relaunches the app at that activity.
    // Without one, it only closes this screen.
    if (restartActivityClass != null) {
      button.setText(R.string.error_activity_restart_app)
      button.setOnClickListener {
        val intent = Intent(this@ErrorActivity, restartActivityClass)
        finish()
        startActivity(intent)
      }
    } else {
      button.setOnClickListener { finish() }
    }
    val allErrorDetails =
      CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, intent)
    KLog.d("iQmi_Log", allErrorDetails)
    // The same details string goes to Umeng analytics in every build, but only DEV_MODE builds
    // show the button that lets the user read it.
    MobclickAgent.reportError(this, allErrorDetails)
    val moreInfoButton = findViewById<Button>(R.id.error_activity_more_info_button)
    if (AppEnv.DEV_MODE) {
      moreInfoButton.visibility = View.VISIBLE
    } else {
      moreInfoButton.visibility = View.GONE
    }
    moreInfoButton.setOnClickListener {
      val dialog = AlertDialog.Builder(this@ErrorActivity)
        .setTitle(R.string.error_activity_error_details_title)
        .setMessage(allErrorDetails)
        .setPositiveButton(R.string.error_activity_error_details_close, null)
        .setNegativeButton(R.string.error_activity_error_details_send,
          DialogInterface.OnClickListener { di, i ->
            try {
              startActivity(
                Intent.createChooser(
                  Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, allErrorDetails), getString(
                    R.string.error_activity_error_details_send
                  )
                )
              )
            } catch (e: Exception) {
              ToastHelper.toastMessage(R.string.unknown_error)
            }
          }
        ).show()
      // The message view exists only after show(), so its text size is changed here. getDimension
      // already returns pixels, which is why the pixel unit is used.
      val textView = dialog.findViewById<TextView>(android.R.id.message)
      textView.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size)
      )
    }
  }

  override fun getLayoutResourceId(): Int {
    return R.layout.activity_error
  }

  /**
   * Left empty, so nothing is injected into this activity.
   */
  override fun setupActivityComponent(appComponent: AppComponent) {

  }

  override fun initListener() {

  }

  /**
   * Only the status bar colour is set here; the buttons are wired up in initData.
   */
  override fun initView() {
    StatusBarUtils.changeStatusBarColor(this, resources.getColor(R.color.status_bar_color))
  }
}
