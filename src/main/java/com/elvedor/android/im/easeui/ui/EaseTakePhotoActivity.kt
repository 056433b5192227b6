/*
 * Runs a camera screen that either takes a still photo or records a video and hands the result
 * back to the calling activity through setResult. initView asks for any missing camera, audio or
 * storage permission and points the camera view at the video directory. initListener connects the
 * camera callbacks to the returned result. A still photo is written as a JPEG by saveBitmap and
 * returned with take_photo true; a video comes back with take_photo false, its file path, a JPEG
 * thumbnail of its first frame and its duration. mJCameraView is lateinit and only set in
 * initView, so initListener, onResume and onPause all need initView to have run first.
 */
package com.elvedor.android.im.easeui.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.im.easeui.R
import com.hyphenate.util.PathUtil
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.MainLooper
import io.galvafen.library.mvp.util.ToastHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class EaseTakePhotoActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.ease_activity_take_photo
    }

    override fun initData() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
        // If any of the three permissions is missing, all three are requested in turn: camera,
        // then audio, then storage. A denial stops the chain with a toast and leaves the activity
        // open. The view setup below runs at once either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestSinglePermission(Manifest.permission.CAMERA, "", iPermissionResultCallBack = {
                if (it) {
                    requestSinglePermission(Manifest.permission.RECORD_AUDIO, "", iPermissionResultCallBack = {
                        if (it) {
                            requestSinglePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "", iPermissionResultCallBack = {
                                if (it) {
                                    // Once the last grant arrives, the activity is recreated 50 ms
                                    // later so that initView runs again with every permission in
                                    // place.
                                    MainLooper.getInstance().postDelayed({ recreate() }, 50)
                                } else {
                                    ToastHelper.toastMessage("获取存储权限失败")
                                }
                            })
                        } else {
                            ToastHelper.toastMessage("获取语音权限失败")
                        }
                    })
                } else {
                    ToastHelper.toastMessage("获取相机权限失败")
                }
            })
        }
        mJCameraView = findViewById(R.id.cameraview)
        // Recorded videos go to the hyphenate PathUtil video directory.
        mJCameraView.setSaveVideoPath(PathUtil.getInstance().videoPath.absolutePath)
        // capture and record
        mJCameraView.setFeatures(259)
        mJCameraView.setMediaQuality(JCameraView.MEDIA_QUALITY_MIDDLE)
    }

    override fun initListener() {
        mJCameraView.setJCameraLisenter(object : JCameraListener {
            override fun captureSuccess(bitmap: Bitmap) {
                // The path is "" when the JPEG could not be written; the caller then gets
                // RESULT_CANCELED.
                val path = saveBitmap(bitmap, Config.getImagePath())
                if (path.isEmpty()) {
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }
                val i = Intent()
                i.putExtra("take_photo", true)
                i.putExtra("path", path)
                setResult(RESULT_OK, i)
                finish()
            }

            override fun recordSuccess(url: String, recordTime: Long, firstFrame: Bitmap) {
                // The thumbnail is named "thvideo" plus the current millis, with no extension, and
                // kept in the PathUtil image directory.
                val destDirectory = PathUtil.getInstance().imagePath
                val imageName = "thvideo" + System.currentTimeMillis()
                val file = File(destDirectory, imageName)
                try {
                    // use closes the stream even if compress throws.
                    FileOutputStream(file).use { fos ->
                        firstFrame.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    }
                    val i = Intent()
                    i.putExtra("take_photo", false)
                    i.putExtra("path", url)
                    i.putExtra("thumbnail", file.absolutePath)
                    i.putExtra("duration", recordTime)
                    setResult(RESULT_OK, i)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        // The left button finishes without calling setResult, so the caller receives
        // RESULT_CANCELED with no data.
        mJCameraView.setLeftClickListener(object : ClickListener {
            override fun onClick() {
                finish()
            }
        })

    }

    /**
     * Writes the bitmap as JPEG at quality 100 into dir and returns its absolute path, or "" on
     * failure. The name comes from the current wall-clock time, and any existing file with that
     * name is deleted first.
     */
    fun saveBitmap(bm: Bitmap, dir: String): String {
        //图片名
        val fileName = "LQR_" + System.currentTimeMillis() + ".jpeg"
        val file = File(dir, fileName)
        if (file.exists()) {
            file.delete()
        }
        try {
            // The stream is flushed and then closed by use before the path is returned. Any
            // IOException from open, compress or flush skips the return below.
            FileOutputStream(file).use { out ->
                //格式为 JPEG
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
            return file.absolutePath
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * The camera view is resumed and paused in step with the activity.
     */
    override fun onResume() {
        super.onResume()
        mJCameraView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mJCameraView.onPause()
    }

    private lateinit var mJCameraView: JCameraView

}
