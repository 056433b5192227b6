/*
 * Lets the user rename the emoji groups held in the local store. The groups load into an editable
 * list and each name is captured once as a baseline. Every edit writes the new name into the
 * adapter's group objects and compares the list with that baseline, so the toolbar confirm button
 * is enabled only while the names differ. Confirming the dialog sends all names to the server.
 * Only on success does the same list update the local store and post a bus event.
 */
package com.elvedor.android.im.ui.expr

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.event.IMBusEvent
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.library.android.recyclerview.LQRRecyclerView

/**
 * @desc 修改表情分组界面
 */
@Route(path = ARouterPathConstants.PATH_IM_RENAME_EXPR_GROUP)
class RenameExprGroupActivity : BaseMVPActivity<IPresenter>() {

  /**
   * Created in initView and dereferenced in initListener, so initView must run first.
   */
  private lateinit var renameExprGroupAdapter: RenameExprGroupAdapter

  private var hasChanged = false

  /**
   * Baseline joined with the default ", " separator, for example "Fav, Cats", so later edits can
   * be compared against it.
   */
  private var mSourceItemNames = ""

  override fun getLayoutResourceId() = R.layout.im_activity_rename_expr_group

  override fun setupActivityComponent(appComponent: AppComponent) {
  }

  override fun initView() {
    renameExprGroupAdapter = RenameExprGroupAdapter(this, mutableListOf())
    findViewById<LQRRecyclerView>(R.id.rvRenameExprGroup).adapter = renameExprGroupAdapter

    EaseRealmHelper.queryAllEmojiconGroups {
      // Two groups named Fav and Cats give "Fav, Cats".
      mSourceItemNames = it.joinToString { emojiconGroup -> emojiconGroup.groupName }
      renameExprGroupAdapter.setData(it)
    }

    getSmartToolBar()?.apply {
      tvToolbarRightBtn?.apply {
        // Here hasChanged is still false, so the button starts out disabled.
        isEnabled = hasChanged
      }
    }
  }

  override fun initListener() {
    getSmartToolBar()?.apply {
      setRightTextClickListener {
        CommonActionsDialog.generate {
          setContent("确定使用此分组名称吗？")
          setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
          setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
            renameExprGroup()
          }
          create()
        }.show(supportFragmentManager, "")
      }
    }

    // The group object is edited in place. With the baseline "Fav, Cats", renaming Cats to Dogs
    // gives "Fav, Dogs", which enables the button. Typing Cats again restores equality and
    // disables it.
    renameExprGroupAdapter.textChangeCallBack = { adapterPos, sequence ->
      val emojiconGroup = renameExprGroupAdapter.data[adapterPos]
      emojiconGroup.setGroupName(sequence.toString())

      val currentItemNames = renameExprGroupAdapter.data.joinToString {
        it.groupName
      }
      hasChanged = mSourceItemNames != currentItemNames

      getSmartToolBar()?.apply {
        tvToolbarRightBtn?.isEnabled = hasChanged
      }
    }
  }

  override fun initData() {
  }

  /**
   * Called from the dialog's confirm button. Every group is sent, not only the edited ones.
   */
  internal fun renameExprGroup() {
    val data = renameExprGroupAdapter.data
    KLog.d("iQmi_Log", "the new name list : $data")
    // 组装groupNameMap & type
    val sorts = arrayListOf<Map<String, String>>()
    // Each group becomes a one-entry map from id to name, kept in list order; for example, id 7
    // named Fav gives {"7": "Fav"}.
    for (group in data) {
      sorts += mapOf(
        group.id.toString() to group.groupName
      )
    }
    // The loading indicator appears on subscribe, errors pass through the global processor, and
    // the subscription is disposed when the activity is destroyed.
    IMService.imServiceAPI
        .issueRenameExprGroup(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "type" to "1",
                    "sorts" to sorts
                )
            )
        )
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe { UIHelper.showLoading(this) }
        .subscribeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindUntilEvent(this@RenameExprGroupActivity, Lifecycle.Event.ON_DESTROY))
        .subscribe(object : ApiObserver<APIResponse>() {
          override fun success(apiResponse: APIResponse) {
            UIHelper.hideLoading()
            ToastHelper.toastMessage(apiResponse.serverErrorMsg)

            // The local store is written only after the server accepts, using the same objects the
            // edits modified.
            EaseRealmHelper.updateEmojiconGroup(data)
            BusProvider.getInstance().post(IMBusEvent.RENAME_EXPR_GROUP_ACTION())
          }

          // On failure the store is left untouched, but the in-memory groups keep the typed names.
          override fun dealError(apiError: APIError) {
            super.dealError(apiError)
            UIHelper.hideLoading()
          }
        })
  }
}
