/*
 * Lets the user search for organizations (groups) by keyword, show the matches and either open a
 * group they already belong to or start joining one. Typing and the keyboard search key feed one
 * stream, and each non-empty keyword becomes a search request whose result replaces the list. The
 * adapter's join button calls lookupOrgJoinWay, which asks the server which conditions the group
 * sets and then opens a screen for those conditions or applies directly. Opening a group goes
 * through an IM service found by router path and then closes this screen. A highlight tutorial
 * over the query box is shown the first time only.
 */
package com.elvedor.android.org.ui.search

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.AppNoviceGuideHelper
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgJoinWay
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgLookGroupJoinWayEntity
import com.elvedor.android.org.entity.OrgSearchGroup
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.RxViewHelper
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.RectLightShape
import java.util.concurrent.TimeUnit

/**
 * @desc 组织搜索
 */
@Route(path = ARouterPathConstants.PATH_ORG_SEARCH)
class OrgSearchActivity : BaseMVPActivity<IPresenter>() {

  /**
   * Created in initView before any listener can push results into it, so doSearchWithKeyword may
   * assume it is initialized.
   */
  private lateinit var orgSearchAdapter: OrgSearchAdapter

  /**
   * Left empty: no injected presenter or dependencies are set up here.
   */
  override fun setupActivityComponent(appComponent: AppComponent) {
  }

  override fun getLayoutResourceId(): Int {
    return R.layout.org_activity_search
  }

  override fun initView() {
    orgSearchAdapter = OrgSearchAdapter(this)
    val rvOrgSearch = findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_search)
    rvOrgSearch.setAdapter(orgSearchAdapter)
    // Joining needs a network lookup owned by the activity, so the adapter only hands the group id
    // back through this callback.
    orgSearchAdapter.joinCallback = { hx_group_id -> lookupOrgJoinWay(hx_group_id) }
  }

  override fun initListener() {
    val tvCancel = findViewById<TextView>(R.id.tv_cancel)
    tvCancel.onClick {
      onBackPressed()
    }

    // Clearing the text emits an empty string on the text-change stream, which hides the loading
    // and clear icons.
    val orgSearchClear = findViewById<ImageView>(R.id.org_search_clear)
    orgSearchClear.onClick {
      findViewById<EditText>(R.id.et_query).setText("")
    }
    val queryEditText = findViewById<EditText>(R.id.et_query)
    val imeSearchActionObservable = createIMESearchClickObservable(queryEditText)
    val textChangeObservable = RxViewHelper.createTextChangeObservable(findViewById<EditText>(R.id.et_query))
    // Both sources share one subscriber; the IME source drops blank input itself, so an empty
    // keyword here comes from text changes.
    Observable.merge(imeSearchActionObservable, textChangeObservable)
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindLifecycle(this))
        .subscribe(object : ApiObserver<String>() {
          override fun success(keyword: String) {
            if (keyword.isNotEmpty()) {
              doSearchWithKeyword(keyword)
            } else {
              // With no keyword there is nothing loading and nothing to clear, so both icons are
              // hidden.
              hideAllSearchActions()
            }
          }
        })
  }


  /**
   * Wraps the editor-action listener in an Observable so the search key can be merged with text
   * changes.
   */
  private fun createIMESearchClickObservable(queryEditText: EditText): Observable<String> {
    return Observable.create<String> {
      queryEditText.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          KeyboardUtils.hideSoftInput(this)
          it.onNext(queryEditText.text.toString())
        }
        // Returning false leaves the action unconsumed, so the platform's default editor handling
        // still runs.
        return@setOnEditorActionListener false
      }
      // Disposing the stream, for example when the lifecycle binding ends, detaches the listener
      // so it stops emitting.
      it.setCancellable {
        queryEditText.setOnEditorActionListener(null)
      }
    }.filter {
      // Drops input that is only spaces or control characters, e.g. "  " never reaches the search;
      // after that, 300 ms of quiet is needed before a keyword is emitted.
      it.trim { c -> c <= ' ' }.isNotEmpty()
    }.debounce(300, TimeUnit.MILLISECONDS)
  }


  override fun initData() {
    showTutorialView()
  }

  /**
   * Runs once per install as tracked by the guide config: a true show_org_search flag means the
   * tip was already shown.
   */
  private fun showTutorialView() {
    val config = AppNoviceGuideHelper.getAppNoviceGuideConfig()
    if (config.show_org_search) {
      return
    }

    val bottomPosCallback = object : OnBaseCallback() {
      override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        marginInfo.rightMargin = 0f
        // Puts the tip just under the highlighted view: its top edge plus its height plus the
        // callback's offset, with no right margin.
        marginInfo.topMargin = rectF.top + rectF.height() + offset
      }
    }
    HighLight(this).apply {
      // Auto-removal is off, so the overlay stays until the click callback below removes it.
      autoRemove(false)
      anchor(findViewById(R.id.tutorial_container))
      setClickCallback {
        remove()
      }
      // Added only after layout so the query box has a measured position; the flag is saved right
      // after showing so it is not shown again.
      setOnLayoutCallback {
        addHighLight(R.id.et_query, R.layout.org_view_tutorial_search, bottomPosCallback, RectLightShape(0f, 0f, 15f, 0f, 0f))
        show()
        config.show_org_search = true
        AppNoviceGuideHelper.updateAppNoviceGuideConfig(config)
      }
    }
  }

  /**
   * Inner so its click handlers can reach the activity's openConversationDirectly; it starts with
   * an empty mutable list that setData replaces.
   */
  inner class OrgSearchAdapter(context: Context) : LQRAdapterForRecyclerView<OrgSearchGroup>(context, listOf<OrgSearchGroup>().toMutableList(), R.layout.org_rv_item_search) {

    /**
     * Null until initView sets it; while null, tapping join does nothing.
     */
    var joinCallback: ((hx_group_id: String) -> Unit)? = null
    override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgSearchGroup, position: Int) {
      Glide.with(helper.context)
          .load(item.avatar_group)
          .placeholder(R.drawable.org_default_groups_avatar)
          .transform(CenterCrop(), GlideCircleTransform())
          .into(helper.getView(R.id.iv_avatar) as ImageView)

      // A missing member count shows as "0 人" and missing texts as empty strings, so recycled rows
      // never keep old values.
      helper.setText(R.id.tv_members_count, String.format("%d 人", item.peoples ?: 0))
          .setText(R.id.tv_org_name, item.groupname ?: "")
          .setText(R.id.tv_org_des, item.description ?: "")

      // Reset on every bind because rows are recycled; the in_group value then decides which
      // single button, if any, is visible.
      helper.setViewVisibility(R.id.fl_actions, View.VISIBLE)
      // 1 means already a member, so only open is shown; 0 shows only join.
      when (item.in_group) {
        1 -> {
          helper.setViewVisibility(R.id.tv_join_org, View.GONE)
              .setViewVisibility(R.id.tv_open_org, View.VISIBLE)
        }
        0 -> {
          helper.setViewVisibility(R.id.tv_join_org, View.VISIBLE)
              .setViewVisibility(R.id.tv_open_org, View.GONE)
        }
        else -> {
          // Any other value, including null, hides both buttons.
          helper.setViewVisibility(R.id.tv_join_org, View.GONE)
              .setViewVisibility(R.id.tv_open_org, View.GONE)
        }
      }

      // A group without hx_group_id cannot be joined or opened, so both handlers ignore the tap.
      helper.getView<View>(R.id.tv_join_org).onClick {
        item.hx_group_id?.let {
          joinCallback?.invoke(it)
        }
      }

      helper.getView<View>(R.id.tv_open_org).onClick {
        item.hx_group_id?.let {
          openConversationDirectly(it)
        }
      }
    }
  }

  /**
   * Loading and clear icons sit in the same place and are never visible together.
   */
  private fun showSearchLoading() {
    findViewById<View>(R.id.org_search_loading).visibility = View.VISIBLE
    findViewById<ImageView>(R.id.org_search_clear).visibility = View.GONE
  }

  private fun showSearchClear() {
    findViewById<ImageView>(R.id.org_search_clear).visibility = View.VISIBLE
    findViewById<View>(R.id.org_search_loading).visibility = View.GONE
  }

  private fun hideAllSearchActions() {
    findViewById<View>(R.id.org_search_loading).visibility = View.GONE
    findViewById<ImageView>(R.id.org_search_clear).visibility = View.GONE
  }

  private fun doSearchWithKeyword(keyword: String) {
    OrgService.orgServiceAPI
        .issueSearchGroup(APIDataHelper.generateRequestBody(mapOf("content" to keyword)))
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe {
          // The spinner appears when the request is subscribed, before any network work.
          showSearchLoading()
        }
        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
        .subscribe(object : ApiObserver<APIResponseData<OrgSearchGroup>>() {
          override fun success(apiResponse: APIResponseData<OrgSearchGroup>) {
            // Hiding both and then showing the clear icon ends with loading gone and clear
            // visible, the same state on success and on error.
            hideAllSearchActions()
            showSearchClear()
            // The response holds one group, wrapped in a list, so each result replaces the
            // previous list; no group leaves it empty.
            orgSearchAdapter.setData(listOfNotNull(apiResponse.data))
          }

          // The base handler deals with the error first; then the spinner is swapped back for the
          // clear icon.
          override fun dealError(apiError: APIError) {
            super.dealError(apiError)
            hideAllSearchActions()
            showSearchClear()
          }
        })
  }

  /**
   * Each is_* flag counts as set only when it equals 1. Combinations of two or three conditions go
   * to OrgChooseJoinWayActivity, a single condition or verification goes to
   * OrgRequestJoinGroupActivity, and is_check alone leads to a direct application.
   */
  private fun lookupOrgJoinWay(hx_group_id: String) {
    OrgService
        .orgServiceAPI
        .issueLookGroupJoinWay(hx_group_id)
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe {
          UIHelper.showLoading(this@OrgSearchActivity)
        }
        .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgSearchActivity, Lifecycle.Event.ON_DESTROY))
        .subscribe(object : ApiObserver<APIResponseData<OrgLookGroupJoinWayEntity>>() {
          override fun success(apiResponse: APIResponseData<OrgLookGroupJoinWayEntity>) {
            UIHelper.hideLoading()
            // Without a body the loading dialog is already gone and nothing opens.
            val data = apiResponse.data ?: return

            /**
             * 是否需要问题
             */
            val is_question = data.is_question

            /**
             * 是否需要密码
             */

            val is_cipher = data.is_cipher

            /**
             * 是否需要金额
             */
            val is_money = data.is_money

            /**
             * 是否需要验证
             */
            val is_verify = data.is_verify

            /**
             * 是否不需要验证
             */
            val is_check = data.is_check

            // Checked first so the three-condition case is not caught by the two-condition checks
            // below.
            when (is_question) {
              1 -> {
                when (is_cipher) {
                  1 -> {
                    when (is_money) {
                      1 -> {
                        //有问题，有密码，有金额
                        val intent = Intent(this@OrgSearchActivity, OrgChooseJoinWayActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("orgWayQuestion", OrgJoinWay.Question(true, data.question ?: listOf()))
                            .putExtra("orgWayCipher", OrgJoinWay.Cipher(true, data.cipher ?: ""))
                            .putExtra("orgWayMoney", OrgJoinWay.Money(true, data.money ?: ""))
                        openActivity(intent)
                        return
                      }
                    }
                  }
                }
              }
            }

            // Reached with question and cipher set but money not, so only those two extras are
            // passed.
            when (is_question) {
              1 -> {
                when (is_cipher) {
                  1 -> {
                    //有问题，有密码
                    val intent = Intent(this@OrgSearchActivity, OrgChooseJoinWayActivity::class.java)
                        .putExtra("hx_group_id", hx_group_id)
                        .putExtra("orgWayQuestion", OrgJoinWay.Question(true, data.question ?: listOf()))
                        .putExtra("orgWayCipher", OrgJoinWay.Cipher(true, data.cipher ?: ""))
                    openActivity(intent)
                    return
                  }
                }
              }
            }

            // Example: is_question 1, is_cipher 0, is_money 1 skips the two blocks above and lands
            // here.
            when (is_question) {
              1 -> {
                when (is_money) {
                  1 -> {
                    //有问题，有金额
                    val intent = Intent(this@OrgSearchActivity, OrgChooseJoinWayActivity::class.java)
                        .putExtra("hx_group_id", hx_group_id)
                        .putExtra("orgWayQuestion", OrgJoinWay.Question(true, data.question ?: listOf()))
                        .putExtra("orgWayMoney", OrgJoinWay.Money(true, data.money ?: ""))
                    openActivity(intent)
                    return
                  }
                }
              }
            }

            // Question is not 1 here, since every question-with-another-condition case has already
            // returned.
            when (is_cipher) {
              1 -> {
                when (is_money) {
                  1 -> {
                    //有密码，有金额
                    val intent = Intent(this@OrgSearchActivity, OrgChooseJoinWayActivity::class.java)
                        .putExtra("hx_group_id", hx_group_id)
                        .putExtra("orgWayCipher", OrgJoinWay.Cipher(true, data.cipher ?: ""))
                        .putExtra("orgWayMoney", OrgJoinWay.Money(true, data.money ?: ""))
                    openActivity(intent)
                    return
                  }
                }
              }
            }

            // Checked before the single conditions, so a group with both is_verify 1 and
            // is_question 1 (but no cipher or money) goes to verification, not the question
            // screen.
            when (is_verify) {
              1 -> {
                //需要验证
                val intent = Intent(this@OrgSearchActivity, OrgRequestJoinGroupActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("orgJoinWay", OrgJoinWay.Verify(true))
                openActivity(intent)
                return
              }
            }
            // From here on at most one of question, cipher and money is 1.
            when (is_question) {
              1 -> {
                //有问题
                val intent = Intent(this@OrgSearchActivity, OrgRequestJoinGroupActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("orgJoinWay", OrgJoinWay.Question(true, data.question ?: listOf()))
                openActivity(intent)
                return
              }
            }

            when (is_cipher) {
              1 -> {
                //有密码
                val intent = Intent(this@OrgSearchActivity, OrgRequestJoinGroupActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("orgJoinWay", OrgJoinWay.Cipher(true, data.cipher ?: ""))
                openActivity(intent)
                return
              }
            }

            when (is_money) {
              1 -> {
                //有金额
                val intent = Intent(this@OrgSearchActivity, OrgRequestJoinGroupActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("orgJoinWay", OrgJoinWay.Money(true, data.money ?: ""))
                openActivity(intent)
                return
              }
            }
            // Reached only when no other flag matched; if is_check is not 1 either, the lookup
            // ends without opening anything.
            when (is_check) {
              1 -> {
                //不需要验证
                sendRequestAndOpenGroupDirectly(hx_group_id)
                return
              }
            }
          }

          override fun dealError(apiError: APIError) {
            super.dealError(apiError)
            UIHelper.hideLoading()
          }
        })
  }

  /**
   * 无需验证，直接加群
   */
  private fun sendRequestAndOpenGroupDirectly(hx_group_id: String) {
    // Sends is_check "0" along with the group id; on success the server message is toasted and the
    // group is opened.
    OrgService
        .orgServiceAPI
        .issueApplyJoinGroup(APIDataHelper.generateRequestBody(mapOf(
            "hx_group_id" to hx_group_id,
            "is_check" to "0"
        )))
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe {
          UIHelper.showLoading(this@OrgSearchActivity)
        }
        .subscribeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgSearchActivity, Lifecycle.Event.ON_DESTROY))
        .subscribe(object : ApiObserver<APIResponse>() {
          override fun success(apiResponse: APIResponse) {
            UIHelper.hideLoading()
            // The server's message string is shown to the user even on success.
            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
            openConversationDirectly(hx_group_id)
          }

          override fun dealError(apiError: APIError) {
            super.dealError(apiError)
            UIHelper.hideLoading()
          }
        })
  }

  /**
   * Does nothing for a null id; otherwise it asks the router for the IM service, opens the group
   * chat and closes this screen.
   */
  fun openConversationDirectly(hx_group_id: String?) {
    if (hx_group_id != null) {
      // Only a result that implements IMServiceAIDL opens the group; any other result is ignored.
      ARouter.getInstance().build("/iIM/ServiceIMPL")
          .navigation()
          .let {
            if (it is IMServiceAIDL) {
              it.openEMGroup(hx_group_id)
            }
          }
      // Runs whenever the id is non-null, even when the IM service lookup gave nothing usable.
      finish()
    }
  }
}
