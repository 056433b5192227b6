/*
 * Runs the app's launch gate: the splash fades in its logo, waits two seconds, then steps through
 * privacy consent, permission requests and an optional welcome page before opening the main screen
 * or the sign-in route and closing itself. Each stage hands control to the next through a
 * completion callback, and the welcome page hands it back through onActivityResult with request
 * code 100. The timer also starts a chat-service login for authenticated users. Its subscription
 * is bound to ON_DESTROY, so none of these steps begins once the activity is destroyed.
 */
package com.elvedor.android.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.R
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.app.AppFormStorage
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.NoUnderLineClickSpan
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.helper.openActivityForResult
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * 闪屏页。
 */
class SplashActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Zero is returned because the layout is set directly in onCreate instead.
     */
    override fun getLayoutResourceId(): Int {
        return 0
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.app_activity_splash)
        super.onCreate(savedInstanceState)
        fullP() // 允许内容延伸到刘海区域
        hideNavigationBar()  // 隐藏虚拟按键

        // If the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the splash closes at once
        // and none of the delayed steps below run.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        // The fade goes from 30% to full opacity over 1500 ms. That is shorter than the 2-second
        // delay, so it finishes before any dialog appears.
        val alphaAnimation = AlphaAnimation(0.3f, 1.0f)
        alphaAnimation.duration = 1500
        val logoImageView = findViewById<View>(R.id.iv_splash_logo)
        logoImageView.startAnimation(alphaAnimation)
        // The login work in doOnSubscribe starts when the subscription is made, so it runs during
        // the 2-second wait. Results are observed on the main thread because they show dialogs and
        // start activities.
        Observable.just(1)
                .delay(2, TimeUnit.SECONDS)
                .doOnSubscribe {
                    // The login is attempted only for an authenticated account whose chat name and
                    // password are both non-null.
                    if (AppAccount.isAuthenticated()) {
                        val hxName = AppAccount.incUserInfo?.hxUserInfo?.hx_user
                        val hxPwd =  AppAccount.incUserInfo?.hxUserInfo?.hx_pwd
                        if (hxName !=null && hxPwd!=null) {
                            // The service is looked up by route path. If the returned object is
                            // not an IMServiceAIDL, the safe cast skips the login. The empty
                            // callback means the login result is not used here.
                            val obj = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
                            (obj as? IMServiceAIDL)?.loginHX(hxName,hxPwd){

                            }
                        }
                    }
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent<Int>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe({
                    // On success the chain runs in order: consent, then permissions, then the
                    // welcome-page check. Declining consent finishes the activity.
                    checkShowPrivacyDialog { passed ->
                        if (passed) {
                            checkAllPermissions {
                                checkShouldShowWelcomePage()
                            }
                        } else {
                            finish()
                        }
                    }
                },{
                    // The error path runs the same chain, so a failed timer still moves the user
                    // past the splash.
                    checkShowPrivacyDialog { passed ->
                        if (passed) {
                            checkAllPermissions {
                                checkShouldShowWelcomePage()
                            }
                        } else {
                            finish()
                        }
                    }
                })
    }

    /**
     * From API 28, content may extend into the short-edge display cutout. On older versions
     * nothing changes.
     */
    private fun fullP() {
        if (Build.VERSION.SDK_INT >= 28) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    /**
     * From Lollipop, layout extends behind the system bars, the navigation bar is hidden and made
     * transparent. Below that, the navigation bar is hidden and the window is set fullscreen.
     */
    private fun hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun changeStatusColor(): Boolean {
        return false
    }

    /**
     * 检查并显示「隐私政策」弹窗。
     */
    private fun checkShowPrivacyDialog(completion: (Boolean) -> Unit) {
        // Only an explicit false skips the dialog and reports consent immediately. Any other
        // result shows it.
        if (AppFormStorage.showIfAfterInstalled() == false) return completion(true)

        // The dialog cannot be cancelled, so the user must press one of the two buttons. Each
        // button calls completion exactly once.
        CommonActionsDialog.generate {

            setTitle("瞄语用户协议及隐私政策")

            // Each colour and click-span call sits directly after the bracketed title it
            // decorates, making the two titles orange links.
            val spanUtils = SpanUtils()
                    .append("您在使用瞄语产品或服务前，请认真阅读并充分理解相关用户条款、平台规则及隐私政策。当您点击同意相关条款，并开始使用产品或服务，即表示您理解并同意该条款，该条款将构成对您具有法律约束力的文件。")
                    .append("\n\n为了您更好的使用本APP，请您在使用前仔细阅读并确认您已充分理解本《用户协议》和《隐私政策》")
                    .append("\n\n如您同意")
                    .append("《用户协议》")
                    .setForegroundColor(UIUtils.getColor(R.color.common_orange))
                    .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html", "用户协议"))
                    .append("和")
                    .append("《隐私政策》")
                    .setForegroundColor(UIUtils.getColor(R.color.common_orange))
                    .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html", "隐私政策"))
                    .append("，请点击同意开始使用我们的产品和服务。")
                    .create()
            setContent(spanUtils)
            setContentGravity(Gravity.LEFT)
            setDialogCancelable(false)
            setConfirmBtnColor(UIUtils.getColor(R.color.common_orange))
            setConfirmBtnLabel("同意") {
                // Only an agreement is remembered, so a user who declined is asked again next time.
                Config.putBoolean("config_launch_after_installed", false)
                completion(true)
            }
            setCancelBtnLabel("不同意") {
                // Declining passes false, and the caller then finishes the activity.
                completion(false)
            }
            create()

        }.show(supportFragmentManager, "")
    }

    /**
     * 检查所有权限。
     */
    private fun checkAllPermissions(completion: () -> Unit) {
        // If all three permissions are already granted, nothing is requested. Otherwise each later
        // request starts inside the previous one's callback, in the order storage, phone state,
        // location. Completion runs only when the innermost callback is reached.
        val checkResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (checkResult) {
            completion()
        } else {
            requestSinglePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "") {
                requestSinglePermission(Manifest.permission.READ_PHONE_STATE, "") {
                    requestSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION, "") {
                        completion()
                    }
                }
            }
        }
    }

    /**
     * 检测是否需要显示欢迎页。
     *
     * 如果需要显示，将停留在闪屏页所处的Activity，启动欢迎页。当欢迎页返回正确的结果时，才进行操作。
     * 否则，会直接执行跳转。
     */
    private fun checkShouldShowWelcomePage() {
        // The splash stays open while the welcome page runs. Request code 100 must match the check
        // in onActivityResult.
        if (AppFormStorage.shouldShowWelcomePage()) {
            val welcomeIntent = Intent(this, WelcomeActivity::class.java)
            openActivityForResult(welcomeIntent, 100)
        } else {
            dismissSplashAndOpenHomepage()
        }
    }

    /**
     * 关闭Splash，并打开首页或登录页。
     */
    private fun dismissSplashAndOpenHomepage() {
        // This forces the window out of fullscreen before handing over to the next screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        if (AppAccount.isAuthenticated()) {
            // CLEAR_TOP removes any activities above an existing main screen in its task.
            openActivity(Intent(this, MaterialMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } else {
            ARouterUtils.navigation("/iInc/SignIn")
        }
        // The splash finishes in both branches.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 100 continues. Any other result leaves the splash showing
        // with no further step.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            dismissSplashAndOpenHomepage()
        }
    }
}
