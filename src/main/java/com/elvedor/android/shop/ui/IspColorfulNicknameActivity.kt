/*
 * Shows the user's nickname in a colour picked from a fixed palette or typed as a hex string, then
 * submits that colour. initView creates the adapter, and initListener and initData use it
 * afterwards, so initView has to run first. Swatch taps, typed text and initData all go through
 * updateColorfulContent. Only that method sets chooseRGB, and only after the string parses as a
 * colour. The action button sends chooseRGB, then re-syncs the active colourful nickname before it
 * reports success and finishes.
 */
package com.elvedor.android.shop.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.IspStoreType
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.shop.R
import com.elvedor.android.shop.api.IspService

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import kotlinx.android.synthetic.main.isp_activity_colorful_nickname.*

/**
 * <p>Description  : 彩色昵称预览.</p>
 */
class IspColorfulNicknameActivity : BaseMVPActivity<IPresenter>() {
    // Holds the colour last applied to the preview. It stays null until a string parses, and
    // whichever source applied a colour last decides what gets submitted.
    var chooseRGB: String? = null
    private lateinit var colorfulAdapter: ColorfulAdapter

    // A missing extra becomes an empty string, and initView swaps it for a fixed placeholder text.
    private val user_nickname by lazy {
        intent.getStringExtra("user_nickname") ?: ""
    }

    // A palette entry's index equals its adapter position, so initData can use indexOf directly as
    // choosePos.
    private val DEFAULT_COLOR = listOf("#333333", "#FF0000", "#FF5D95", "#1AAC19", "#F75755", "#660BCC", "#B988F4", "#43AEFF", "#6669F4")

    override fun getLayoutResourceId(): Int = R.layout.isp_activity_colorful_nickname

    override fun initView() {
        if (user_nickname.isEmpty()) {
            tv_colorful_content.text = "王大锤的幸福生活"
        } else {
            tv_colorful_content.text = user_nickname
        }

        colorfulAdapter = ColorfulAdapter(this)
        rvColorfulNickname.adapter = colorfulAdapter
    }

    override fun initListener() {
        // The adapter sets choosePos before it calls this, so the refresh moves the check mark to
        // the tapped swatch.
        colorfulAdapter.chooseCallback = l@{
            if (it.isEmpty()) return@l
            updateColorfulContent(it)
            colorfulAdapter.notifyDataSetChanged()
        }
        etOtherColorRGB.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Only 7-character input such as "#1AAC19" is applied. Typing leaves choosePos alone,
            // so the grid still marks the earlier swatch.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == 7) {
                    updateColorfulContent(s.toString())
                }
            }

        })

        actionBtn.onClick {
            // Nothing is sent until some colour has parsed. initData normally sets one.
            val color = chooseRGB ?: return@onClick
            if (color.isEmpty()) return@onClick
            // The loading dialog appears on subscribe. The subscription is bound to ON_DESTROY, so
            // results stop arriving once the activity is destroyed.
            IspService.ispServiceAPI.issueSetNickColorful(APIDataHelper.generateRequestBody(
                    mapOf("color" to color, "cate_id" to IspStoreType.COLORFUL_NICK.apiParam())))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe { UIHelper.showLoading(this@IspColorfulNicknameActivity) }
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@IspColorfulNicknameActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            // Success is decided by the sync callback: a null result shows the
                            // retry toast and keeps the activity open.
                            UserActiveStoreUtil.syncActiveColorfulNick(this@IspColorfulNicknameActivity,
                                    AppAccount.incUserInfo?.user_id) {
                                UIHelper.hideLoading()
                                if (it != null) {
                                    ToastHelper.toastMessage("彩色昵称设置成功")
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                } else {
                                    ToastHelper.toastMessage("未能设置彩色昵称，请重试！")
                                }
                            }
                        }

                        // Runs the base error handling first, then hides the loading dialog that
                        // was shown on subscribe.
                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }

                    })
        }
    }

    override fun initData() {
        colorfulAdapter.setData(DEFAULT_COLOR)
        val activeColorfulNickString = UserActiveStoreUtil.getActiveColorfulNickString()
        // The match is exact and case-sensitive, so "#ff0000" does not select "#FF0000" and falls
        // back to entry 0.
        if (DEFAULT_COLOR.contains(activeColorfulNickString)) {
            colorfulAdapter.choosePos = DEFAULT_COLOR.indexOf(activeColorfulNickString)
            updateColorfulContent(activeColorfulNickString)
            colorfulAdapter.notifyDataSetChanged()
        } else {
            colorfulAdapter.choosePos = 0
            updateColorfulContent(colorfulAdapter.data[0])
        }
    }

    // Accepts only "#RRGGBB"-length strings. A 9-character "#AARRGGBB" value is rejected here.
    private fun updateColorfulContent(colorRGB: String) {
        if (colorRGB.length != 7) return
        // A parse failure such as "#GGGGGG" is swallowed, and chooseRGB and the text colour keep
        // their previous values.
        try {
            val colorInt = Color.parseColor(colorRGB)
            chooseRGB = colorRGB
            tv_colorful_content.setTextColor(colorInt)
        } catch (e: Exception) {
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    // Renders the palette as swatches. choosePos is read here and written both by item taps and by
    // the activity.
    inner class ColorfulAdapter(context: Context) : LQRAdapterForRecyclerView<String>(context, listOf<String>().toMutableList(), R.layout.isp_rv_item_colorful_preview) {
        var chooseCallback: ((String) -> Unit)? = null
        var choosePos = 0
        override fun convert(helper: LQRViewHolderForRecyclerView, item: String, position: Int) {
            val previewColor = helper.getView<View>(R.id.previewColor)
            // An empty entry shows neither a check mark nor a swatch.
            if (item.isEmpty()) {
                helper.setViewVisibility(R.id.ivChoose, View.GONE)
                previewColor.background = null
                return
            }
            if (choosePos == position) {
                helper.setViewVisibility(R.id.ivChoose, View.VISIBLE)
            } else {
                helper.setViewVisibility(R.id.ivChoose, View.GONE)
            }
            // Fills an oval with the entry's colour. If parsing fails, the check mark is hidden
            // and the background is cleared.
            try {
                val drawable = ShapeDrawable(OvalShape())
                previewColor.setLayerType(View.LAYER_TYPE_SOFTWARE, drawable.paint)
                drawable.paint.color = Color.parseColor(item)
                ViewCompat.setBackground(previewColor, drawable)
            } catch (e: Exception) {
                helper.setViewVisibility(R.id.ivChoose, View.GONE)
                previewColor.background = null
            }
            // Captures position at bind time and sets choosePos before calling chooseCallback,
            // which then triggers the redraw.
            helper.itemView.onClick {
                choosePos = position
                chooseCallback?.invoke(item)
            }
        }

    }
}
