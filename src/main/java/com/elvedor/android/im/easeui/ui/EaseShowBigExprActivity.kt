/*
 * Shows one large expression image full screen, using the URL passed in the "bigExpr" intent
 * extra. initData loads the image into the PhotoView with Glide and shows a progress bar until the
 * load succeeds or fails. A tap on the photo closes the screen. A long press asks for
 * write-storage permission and, once it is granted, downloads the image file through Glide. The
 * download is bound to ON_DESTROY, and the downloaded file goes to a bottom sheet that can pass
 * its path to "/iIM/DelExprs".
 */
package com.elvedor.android.im.easeui.ui

import android.Manifest
import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.easeui.R
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer

import java.io.File

import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 *
 * 显示大图页面
 */
class EaseShowBigExprActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read lazily from the intent on first use. A missing extra becomes an empty string instead of
     * null, so both Glide calls always receive a non-null model.
     */
    private val bigExprUrl by lazy { intent.getStringExtra("bigExpr") ?: "" }

    override fun getLayoutResourceId() = R.layout.ease_activity_show_big_expr


    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        StatusBarUtils.changeStatusBarColor(this, UIUtils.getColor(R.color.common_bg_content))
    }

    override fun initListener() {
        // 点击图片退出该页面
        findViewById<PhotoView>(R.id.pvp_photo).setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            // Tapping anywhere on the photo behaves like the back button.
            override fun onPhotoTap(view: View, x: Float, y: Float) {
                // 退出
                onBackPressed()
            }

            // Taps outside the image bounds are ignored on purpose.
            override fun onOutsidePhotoTap() {
            }
        })

        findViewById<PhotoView>(R.id.pvp_photo).setOnLongClickListener {
            // Permission is requested on every long press, with an empty rationale string. The
            // download runs only when the callback reports the permission as granted.
            requestSinglePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ""){ result ->
                if (result){
                    longClickBigExpr()
                }
            }
            // Returning true consumes the long press, so no click event is delivered after it.
            true
        }
    }

    override fun initData() {
        // The bar is made visible before the request starts. Each Glide callback hides it again,
        // so it never stays on screen after either outcome.
        val barLocal = findViewById<View>(R.id.pb_load_local) as ProgressBar
        barLocal.visibility = View.VISIBLE
        Glide.with(this).load(bigExprUrl).error(R.drawable.ease_default_expression).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                barLocal.visibility = View.GONE
                // Returning false lets Glide go on to show the error drawable in the PhotoView.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // 关闭 progress 的显示
                barLocal.visibility = View.GONE
                // Returning false lets Glide place the loaded drawable into the PhotoView itself.
                return false
            }
        }).into(findViewById<PhotoView>(R.id.pvp_photo))
    }



    /** 长按大图 */
    private fun longClickBigExpr() {
        // defer delays the download until subscription. The submit().get() call blocks its thread
        // until Glide finishes, so it runs on whatever scheduler networkRequest() applies.
        Observable.defer {
            object : ObservableSource<File> {
                override fun subscribe(observer: Observer<in File>) {
                    try {
                        // Uses the application context, so the request is not tied to this
                        // activity's Glide lifecycle.
                        observer.onNext(Glide.with(AppUtils.getApp()).download(bigExprUrl).submit().get())
                    }catch (e: Exception){
                        // Any download failure is wrapped and sent to onError, which leads the
                        // ApiObserver to its error handling.
                        observer.onError(RuntimeException("download image fail : ",e))
                    }
                }

            }
        }.compose(RxSchedulers.networkRequest()).`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)).subscribe(object : ApiObserver<File>() {
            override fun success(apiResponse: File) {
                showGroupShareDialog(apiResponse)
            }

            override fun dealError(apiError: APIError) {
                super.dealError(apiError)
                // After the base handling, a generic unknown-error toast is always shown.
                UIHelper.showUnknownErrorWithToast()
            }
        })
    }

    /**
     * A new bottom sheet is built for each successful download, and it holds the downloaded file.
     */
    private fun showGroupShareDialog(apiResponse: File) {
        val dialog = BottomSheetDialog(this)
        val contentView = LayoutInflater.from(this).inflate(R.layout.ease_dialog_big_expr,null)
        val tvAddToExpr = contentView.findViewById<TextView>(R.id.tvAddToExpr)
        val tvCancel = contentView.findViewById<TextView>(R.id.tvCancel)

        // 设置点击事件
        tvAddToExpr.onClick {
            // The sheet is dismissed before the size check, so it closes in both branches.
            dialog.dismiss()
            // Compares the file length in bytes against the limit with a strict less-than. For
            // example, with a limit of 1000 bytes, a file of exactly 1000 bytes takes the toast
            // branch.
            if (apiResponse.length() < EaseConstant.DEFAULT_MAX_BIG_EXPRESSION_SIZE){
                ARouterUtils.navigationWithDefaultAnim("/iIM/DelExprs", Activity.RESULT_OK, BundleHelper().putString("newBigExprPath",apiResponse.absolutePath).build())
            }else {
                ToastHelper.toastMessage(R.string.max_size_expr_from_picture)
            }
        }

        tvCancel.onClick {
            dialog.dismiss()
        }

        // Touching outside the sheet cancels it, just like the cancel button.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(contentView)
        dialog.show()
    }
}
