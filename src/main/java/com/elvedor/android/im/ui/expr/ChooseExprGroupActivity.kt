/*
 * Lets the user pick one of the locally stored expression groups, then either uploads a new big
 * expression image into that group or opens DelExprsActivity for it. Which path runs depends only
 * on whether the launching intent carries a "newBigExprPath" extra. initView builds the adapter,
 * initListener wires its selection callback and the toolbar confirm button, and initData fills the
 * list from EaseRealmHelper. The upload path chains a file upload, a server call, a local Realm
 * insert and a bus refresh event, then finishes.
 */
package com.elvedor.android.im.ui.expr

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.UploadFileUtil
import com.elvedor.android.commonres.UploadType
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.entity.ImExprs
import com.elvedor.android.im.event.IMBusEvent

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

@Route(path = ARouterPathConstants.PATH_IM_DEL_EXPRS)
class ChooseExprGroupActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Negative means no group chosen yet; the confirm handler rejects any negative id with a
     * toast.
     */
    private var chooseExprGroupId: Int = -1
    private lateinit var chooseExprGroupAdapter: ChooseExprGroupAdapter

    override fun getLayoutResourceId(): Int = R.layout.im_activity_choose_expr_group

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
        // Starts disabled; the adapter callback turns it on once a group is checked.
        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false

        chooseExprGroupAdapter = ChooseExprGroupAdapter(this, mutableListOf())
        findViewById<LQRRecyclerView>(R.id.rvChooseExprGroup).adapter = chooseExprGroupAdapter

        if (intent.hasExtra("newBigExprPath")) {
            findViewById<TextView>(R.id.tvChooseExprGroupTips).text = "请先选择分组，确定后进行下一步操作"
        } else {
            findViewById<TextView>(R.id.tvChooseExprGroupTips).text = "请先选择分组，确定后进行下一步操作"
        }
    }

    override fun initListener() {
        // Runs on every check change, including unchecking, and records the tapped group's id. The
        // full redraw is needed so other rows' checkboxes drop their ticks after the adapter
        // clears its set. The button stays enabled only while the set holds a group.
        chooseExprGroupAdapter.chooseCallBack = {
            chooseExprGroupId = it.id
            chooseExprGroupAdapter.notifyDataSetChanged()

            getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = chooseExprGroupAdapter.selectedFilters.isNotEmpty()
        }

        getSmartToolBar()?.setRightTextClickListener(View.OnClickListener {
            if (chooseExprGroupId < 0) {
                ToastHelper.toastMessage("请选择表情分组")
                return@OnClickListener
            }

            // An extra that is present but null or empty is treated as an error, and the activity
            // stays open.
            if (intent.hasExtra("newBigExprPath")) {
                val bigExprPath = intent.getStringExtra("newBigExprPath")
                if (bigExprPath.isNullOrEmpty()) {
                    UIHelper.showUnknownErrorWithToast()
                    return@OnClickListener
                }

                saveBigExpr(chooseExprGroupId, bigExprPath)
            } else {
                // The group id is passed as an Int extra, and this chooser finishes so that back
                // does not return to it.
                val delExprIntent = Intent(this@ChooseExprGroupActivity, DelExprsActivity::class.java)
                        .putExtra("exprGroupId", chooseExprGroupId)
                openActivity(delExprIntent)
                finish()
            }
        })
    }


    override fun initData() {
        queryAllExistEmojiconGroups()
    }

    /**
     * 查询所有已有的表情组
     */
    private fun queryAllExistEmojiconGroups() {
        // The query result arrives through the callback and replaces the adapter's list.
        EaseRealmHelper.queryAllEmojiconGroups {
            chooseExprGroupAdapter.setData(it)
        }
    }

    /**
     * 保存大表情
     */
    private fun saveBigExpr(exprGroupId: Int, bigExprPath: String) {
        val exprImgFile = File(bigExprPath)
        // A missing file returns silently, with no toast and no loading shown.
        if (!exprImgFile.exists()) return

        // The callback receives the uploaded image value; when it is null, no server call is made.
        UploadFileUtil.doUploadFile(this@ChooseExprGroupActivity, exprImgFile, UploadType.EXPR) {
            it?.let {
                // The body maps "id" to the group id as a string and "image" to the uploaded
                // value. Loading shows on subscribe, and the subscription is disposed at
                // ON_DESTROY.
                IMService.imServiceAPI
                        .issueCreateExprToGroup(APIDataHelper.generateRequestBody(mapOf(
                                Pair("id", "$exprGroupId"),
                                Pair("image", it)
                        )))
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError(true))
                        .doOnSubscribe { UIHelper.showLoading(this@ChooseExprGroupActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent(this@ChooseExprGroupActivity, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponseData<ImExprs>>() {
                            override fun success(apiResponse: APIResponseData<ImExprs>) {
                                UIHelper.hideLoading()
                                // If data or its id is null, nothing is stored locally and no
                                // refresh event is sent, but the activity still finishes.
                                apiResponse.data?.let { imExprBigInfo ->
                                    imExprBigInfo.id?.let { exprId ->
                                        EaseRealmHelper.addEmojiconItemToGroup(exprGroupId, exprId,
                                                APIDataHelper.timestampFor10ByteTo13Byte(imExprBigInfo.create_timestamp), it)

                                        // Sent only after the Realm insert, so listeners reload a
                                        // group that already holds the new item.
                                        BusProvider.getInstance().post(IMBusEvent.REFRESH_BIG_EXPR_ACTION())
                                    }
                                }
                                finish()
                            }

                            // Runs the base error handling, then hides the loading. The activity
                            // stays open so the user can confirm again.
                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                            }
                        })
            }
        }
    }
}
