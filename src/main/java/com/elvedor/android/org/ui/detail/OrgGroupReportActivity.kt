/*
 * Lets the user write a reason and attach up to MAX_PIC pictures to report the group named by the
 * "hx_group_id" intent extra. The adapter's list holds a sentinel "ADD" entry at index 0 followed
 * by local file paths, and its add and remove callbacks, set in initListener, hand taps back to
 * the activity, which asks for permissions, opens the picker and refreshes the count label. On
 * submit every picture is uploaded, and when the last upload callback arrives the returned URLs
 * are joined and posted with the text. On success the IM service is told about the report and the
 * screen closes.
 */
package com.elvedor.android.org.ui.detail

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.UploadFileUtil
import com.elvedor.android.commonres.UploadType
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.util.WechatImagePicker
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.imagepicker.WechatConfigrationBuilder
import com.elvedor.android.org.R
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import com.elvedor.android.org.api.OrgService
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.qingmei2.rximagepicker_extension.MimeType

import io.galvafen.library.mvp.glide.transform.GlideRoundTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.FileUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_report.*

import java.io.File

class OrgGroupReportActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Created lazily, so the picker is only built on the first add tap.
     */
    private val imagePicker by lazy {
        RxImagePicker.create(WechatImagePicker::class.java)
    }

    private lateinit var reportPictureAdapter : ReportPictureAdapter

    /**
     * Falls back to an empty string when the extra is absent, and that value is still sent with
     * the report.
     */
    private val hx_group_id: String by lazy {
        this.intent.getStringExtra("hx_group_id") ?: ""
    }

    /**
     * Caps both the adapter's picture count and the picker's maxSelectable; counts never include
     * the "ADD" entry.
     */
    private val MAX_PIC = 5

    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_report

    override fun initView() {
        reportPictureAdapter = ReportPictureAdapter(this)
        rvReportPics.adapter = reportPictureAdapter
        // The sentinel stays at index 0 for the screen's life, so every count below subtracts 1:
        // "ADD" plus 3 paths gives itemCount 4 and the label "3/5".
        reportPictureAdapter.addFirstItem("ADD")
        tv_pic_count.text = String.format("%s/%s", 0, MAX_PIC)
    }

    override fun initListener() {
        // Removes the first entry equal to the path, so if the same path was added twice only one
        // copy goes per tap.
        reportPictureAdapter.removeCallback = {
            reportPictureAdapter.data.remove(it)
            reportPictureAdapter.notifyDataSetChanged()
            tv_pic_count.text = String.format("%s/%s", reportPictureAdapter.itemCount - 1, MAX_PIC)
        }

        reportPictureAdapter.addCallback = {
            if (reportPictureAdapter.itemCount - 1 >= MAX_PIC ) {
                ToastHelper.toastMessage("您最多能上传${MAX_PIC}张图片！")
            } else {
                // Camera and then storage permission are requested in a chain; the picker opens
                // only when both are granted, and a denial just ends the chain.
                requestSinglePermission(android.Manifest.permission.CAMERA, "", iPermissionResultCallBack = {
                    if (it) {
                        requestSinglePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "", iPermissionResultCallBack = {
                            if (it) {
                                // The picker always allows MAX_PIC selections whatever is already
                                // attached, and its stream is disposed at ON_DESTROY.
                                imagePicker.openGallery(
                                    this@OrgGroupReportActivity, WechatConfigrationBuilder(
                                        setOf(MimeType.JPEG, MimeType.PNG),
                                        false
                                    )
                                        .showSingleMediaType(true)
                                        .capture(true)
                                        .maxSelectable(MAX_PIC)
                                        .spanCount(4)
                                        .countable(true)
                                        .build() as ICustomPickerConfiguration
                                ).`as`(RxLifecycleUtils.bindUntilEvent(this@OrgGroupReportActivity, Lifecycle.Event.ON_DESTROY))
                                    .subscribe {
                                        // Checked again for each emitted picture, so with 3
                                        // attached and 4 picked only 2 are added and the rest are
                                        // dropped.
                                        if (reportPictureAdapter.itemCount - 1 < MAX_PIC) {
                                            // Pictures whose Uri yields no file path are skipped
                                            // without notice.
                                            FileUtils.getPath(this, it.uri)?.let {
                                                reportPictureAdapter.addLastItem(it)
                                                tv_pic_count.text = String.format("%s/%s", reportPictureAdapter.itemCount - 1, MAX_PIC)
                                            }
                                        }
                                    }
                            }
                        })
                    }
                })


            }
        }

        tvSubmitNow.onClick {
            // Only an empty field is rejected; a reason made only of spaces passes.
            if (et_group_report.text.isEmpty()) {
                ToastHelper.toastMessage("请详细填写您举报的原因")
                return@onClick
            }

            // Since "ADD" is always first, this means no picture has been attached.
            if (reportPictureAdapter.itemCount == 1 && reportPictureAdapter.data[0] == "ADD") {
                ToastHelper.toastMessage("至少需要上传1张举报图片！")
                return@onClick
            }

            UIHelper.showLoading(this)
            var uploadCount = 0
            val reportPics = arrayListOf<String>()
            // The adapter's own list is used, so its size includes the sentinel.
            val uploadList = reportPictureAdapter.data

            uploadList.forEach {

                if (it != "ADD") {
                    // Uploads run independently, so reportPics follows the order in which the
                    // callbacks arrive, not the order on screen.
                    UploadFileUtil.doUploadFile(
                        this,
                        File(it),
                        UploadType.GROUP_REPORT
                    ) {
                        // Every callback counts, including ones with a null URL, so the report is
                        // still sent after a failed upload, only with fewer image URLs.
                        uploadCount += 1
                        it?.let {
                            reportPics.add(it)
                        }

                        // uploadList.size - 1 is the number of pictures: with 3 pictures the list
                        // has 4 entries and the report is sent on the third callback.
                        if (uploadCount == uploadList.size - 1) {
                            // 上传完所有图片后提交服务端上报
                            OrgService.orgServiceAPI.issueSendGroupReport(
                                APIDataHelper.generateRequestBody(
                                    mapOf(
                                        ("hx_group_id" to hx_group_id),
                                        ("content" to et_group_report.text.toString()),
                                        ("image" to reportPics.joinToString(separator = ","))
                                    )
                                )
                            ).compose(RxSchedulers.networkRequest())
                                .compose(GlobalErrorProcessor.processGlobalError(true))
                                .doOnSubscribe {
                                    UIHelper.showLoading(this)
                                }
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                                .subscribe(object : ApiObserver<APIResponse>() {
                                    // The message comes from the response's serverErrorMsg field,
                                    // which is shown even though the call succeeded.
                                    override fun success(apiResponse: APIResponse) {
                                        UIHelper.hideLoading()
                                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)

                                        // The IM service is looked up by route path; if the route
                                        // gives nothing or something that is not IMServiceAIDL,
                                        // the notice is skipped but the screen still closes.
                                        val imServiceAIDL: IMServiceAIDL? = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                                        imServiceAIDL?.sendGroupReportCMD(hx_group_id)
                                        this@OrgGroupReportActivity.finish()
                                    }
                                    // The base observer handles the error first; the screen then
                                    // stays open so the user can submit again.
                                    override fun dealError(apiError: APIError) {
                                        super.dealError(apiError)
                                        UIHelper.hideLoading()
                                    }
                                })
                        }
                    }


                }
            }
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {
    }

    /**
     * Inner class, so the callbacks can be wired to the activity's views and its picker; the list
     * holds the "ADD" sentinel and local file paths.
     */
    inner class ReportPictureAdapter(context: Context) : LQRAdapterForRecyclerView<String>(context, ArrayList<String>()) {

        var addCallback : (() -> Unit)? = null
        var removeCallback : ((String) -> Unit)? = null

        /**
         * The layout resource id doubles as the view type, so the sentinel and the pictures get
         * separate layouts.
         */
        override fun getItemViewType(position: Int): Int {
            return when(getItem(position)) {
                "ADD" -> R.layout.org_view_group_report_add_pic
                else -> R.layout.org_rv_item_group_report
            }
        }

        override fun convert(helper: LQRViewHolderForRecyclerView, item: String, position: Int) {
            when(getItem(position)) {
                "ADD" -> {
                    helper.getView<View>(R.id.ll_add).onClick {
                        addCallback?.invoke()
                    }
                }

                else -> {
                    val ivPic = helper.getView<ImageView>(R.id.iv_picture)
                    // Loads from the local path, then crops and rounds the corners with a thin
                    // hairline-coloured border.
                    Glide.with(helper.context).load(File(item)).transform(
                        CenterCrop(),
                        GlideRoundTransform(5, 1, UIUtils.getColor(R.color.common_hair_line_color))
                    ).into(ivPic)
                    // The captured path is passed back, and removeCallback uses it to find the
                    // entry to delete.
                    helper.getView<View>(R.id.fl_del).onClick {
                        removeCallback?.invoke(item)
                    }
                }
            }
        }

    }
}
