/*
 * Hosts the screen where a user names and creates an organization group. The save button is
 * enabled only while the name has at least two characters and the agreement box is checked. A
 * one-time highlight guide may overlay the form on first entry. Saving posts the trimmed name to
 * the org API, caches the returned group through the IM service, broadcasts a list-refresh event,
 * and opens the success screen when a group id came back.
 */
package com.elvedor.android.org.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.RectF
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.AppNoviceGuideHelper
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgCreateGroup
import com.elvedor.android.org.event.OrgBusEvent
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.RectLightShape
import com.elvedor.android.org.R

/**
 * 创建组织
 */
@Route(path = ARouterPathConstants.PATH_ORG_CREATE)
class OrgCreateGroupActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_create_group
    }

    override fun initView() {
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvServiceTips).setOnClickListener {
            //打开服务条款webview即可。
            ARouterUtils.navigationWithDefaultAnim("/LibWeb/WebBrowser", -1, BundleHelper()
                .putString("param_web_url", "http://org-app.example/index/system/protocol.html").build())
        }
        // Returning false leaves the touch unconsumed, so taps on the container still reach child
        // views while the keyboard is dismissed and the name field loses focus.
        findViewById<ConstraintLayout>(R.id.tutorial_container).setOnTouchListener { _, _ ->
            KeyboardUtils.hideSoftInput(this)
            findViewById<EditText>(R.id.etGroupName).clearFocus()
            return@setOnTouchListener false
        }
        findViewById<EditText>(R.id.etGroupName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    // Uses the raw, untrimmed length, so "ab" with the box checked enables saving;
                    // doCreateGroup only rejects a name that is empty after trimming.
                    findViewById<TextView>(R.id.tvSaveBtn).isEnabled = s.length >= 2 && findViewById<CheckBox>(R.id.cbAgree).isChecked
                }
            }
        })
        // Mirrors the text watcher's rule from the checkbox side, so the button state stays right
        // whichever input changes last.
        findViewById<CheckBox>(R.id.cbAgree).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.tvSaveBtn).isEnabled =
                findViewById<EditText>(R.id.etGroupName).text.length >= 2 && isChecked
        }

        findViewById<TextView>(R.id.tvSaveBtn).onClick {
            doCreateGroup()
        }
    }

    /**
     * Data loading here is just the first-run guide; the form needs nothing fetched up front.
     */
    override fun initData() {
        showTutorialView()
    }


    private fun showTutorialView() {
        // Counts guide taps: the first tap raises it to 2 and advances to the second highlight,
        // and the next tap removes the guide.
        var click = 1
        val appNoviceGuideConfig = AppNoviceGuideHelper.getAppNoviceGuideConfig()
        // Once the config says the create guide was shown, it never appears again.
        if (appNoviceGuideConfig.show_org_create) return
        val centerPosCallback = object : OnBaseCallback() {
            override fun getPosition(
                rightMargin: Float,
                bottomMargin: Float,
                rectF: RectF,
                marginInfo: HighLight.MarginInfo
            ) {
                // Stretches the tip across the full width and sets its bottom margin from the
                // supplied bottom margin less the name field's height.
                marginInfo.leftMargin = 0f
                marginInfo.rightMargin = 0f
                marginInfo.bottomMargin = bottomMargin - rectF.height()
            }
        }
        val bottomPosCallback = object : OnBaseCallback() {
            override fun getPosition(
                rightMargin: Float,
                bottomMargin: Float,
                rectF: RectF,
                marginInfo: HighLight.MarginInfo
            ) {
                marginInfo.rightMargin = 0f
                // Places the tip's top just below the save button's bottom edge, plus offset.
                marginInfo.topMargin = rectF.top + rectF.height() + offset
            }
        }
        HighLight(this).apply {
            anchor(findViewById(R.id.tutorial_container))
            autoRemove(false)
            enableNext()
            // Highlights are added in the layout callback so the target views have been measured.
            // The flag is saved right after show(), so leaving the guide early still counts as
            // shown.
            setOnLayoutCallback {
                addHighLight(
                    R.id.etGroupName,
                    R.layout.org_view_tutorial_create,
                    centerPosCallback,
                    RectLightShape(0F, 0F, 15F, 0f, 0f)
                )
                addHighLight(
                    R.id.tvSaveBtn,
                    R.layout.org_view_tutorial_create_next,
                    bottomPosCallback,
                    RectLightShape(0F, 0F, 15F, 0f, 0f)
                )
                show()
                appNoviceGuideConfig.show_org_create = true
                AppNoviceGuideHelper.updateAppNoviceGuideConfig(appNoviceGuideConfig)
            }
            setClickCallback {
                if (click < 2) {
                    click++
                    next()
                } else
                    remove()
            }
        }
    }

    /**
     * Disposal is handled by the ON_DESTROY lifecycle binding in the chain below.
     */
    @SuppressLint("AutoDispose")
    private fun doCreateGroup() {
        val groupName = findViewById<EditText>(R.id.etGroupName).text.toString().trim()
        if (TextUtils.isEmpty(groupName)) {
            ToastHelper.toastMessage("群组名称不能为空")
            return
        }
        KeyboardUtils.hideSoftInput(this)
        // The body is built from a single name field. Because doOnSubscribe sits above
        // subscribeOn(mainThread), the loading dialog is shown on the main thread. The true flag
        // passed to the global error processor is forwarded unchanged.
        OrgService.orgServiceAPI
            .issueCreateGroup(APIDataHelper.generateRequestBody(
            mapOf(
                "name" to groupName
            )
        ))
            .compose(
                RxSchedulers.networkRequest()
            )
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this, "正在创建组织……") }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object :
                ApiObserver<APIResponseData<OrgCreateGroup>>() {
                override fun success(apiResponse: APIResponseData<OrgCreateGroup>) {
                    UIHelper.hideLoading()
                    // With null data, nothing is cached and no navigation happens, but the refresh
                    // event below is still posted.
                    apiResponse.data?.let {
                        // Stores the trimmed input as the group name and clears the avatar before
                        // serializing for the cache.
                        it.groupname = groupName
                        it.avatar_group = ""
                        val iService = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
                        // If the routed object is not an IMServiceAIDL, caching is skipped
                        // silently.
                        val aidl = iService as? IMServiceAIDL
                        //存入缓存
                        val orgLabel = GsonUtils.toJson(it)
                        if (orgLabel != null && aidl != null) {
                            aidl.saveSingleEaseGroupInfo(orgLabel)
                        }
                        // Without a returned group id, the user stays on this form after a
                        // successful create.
                        if (it.hx_group_id != null)
                            showCreateSuccessView(it.hx_group_id!!)
                    }
                    // Lets group lists elsewhere reload to include the new group.
                    BusProvider.getInstance().post(OrgBusEvent.RefreshCreateGroupListEvent())
                }

                // Lets the base observer handle the error first, then closes the loading dialog
                // opened at subscribe time.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Finishing this screen keeps Back from returning to the filled-in form.
     */
    private fun showCreateSuccessView(hx_group_id: String){
        startActivity(Intent(this, OrgCreateGroupSuccessActivity::class.java)
            .putExtra("hx_group_id",hx_group_id))
        finish()
    }


    /**
     * Empty because the activity runs with the generic IPresenter and injects nothing.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
