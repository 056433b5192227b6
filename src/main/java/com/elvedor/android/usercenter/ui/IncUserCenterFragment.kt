/*
 * Shows the signed-in user's avatar, nickname, join time and wallet, gold and seniority figures on
 * a user-center screen, and sends taps on its cards and rows to their screens. The figures are
 * drawn only from the cached AppAccount.incUserInfo. initData draws them once from that cache.
 * Becoming visible, the app returning to the foreground, or a wallet or gold refresh event starts
 * a network sync, which writes the card and wallet parts back into the cache and then redraws.
 * Nickname and avatar events repaint just those views from the same cache, and the guide row
 * fetches guide images before opening a welcome page.
 */
package com.elvedor.android.usercenter.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.entity.IncUserInfo
import com.elvedor.android.commonres.entity.UserWalletInfo
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPFragment
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.getUserCardInfoAndWalletInfo
import com.elvedor.android.usercenter.entity.AppUseGuideInfo
import com.elvedor.android.usercenter.entity.listPNGs
import com.elvedor.android.usercenter.event.IncEvent
import com.elvedor.android.usercenter.ui.gold.IncGoldActivity
import com.elvedor.android.usercenter.ui.profile.IncUserProfileActivity
import com.elvedor.android.usercenter.ui.setting.IncSettingsActivity
import com.elvedor.android.usercenter.ui.usage.IncAppUsageHelpActivity
import com.elvedor.android.usercenter.ui.wallet.IncWalletActivity
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path, so other modules can create the fragment by path lookup
 * without a compile-time reference to the class.
 */
@Route(path = ARouterPathConstants.PATH_INC_USER_CENTER)
class IncUserCenterFragment : BaseMVPFragment<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_fragment_user_center
    }

    override fun initView(view: View) {
    }

    /**
     * Every lookup here uses view!!, so this must run only after the fragment's view has been
     * created; called earlier it throws a NullPointerException.
     */
    override fun initListener() {
        // The card screen is the only destination here opened with an extra, the boolean "self"
        // set to true; the other rows start their activities with a bare intent.
        view!!.findViewById<ConstraintLayout>(R.id.user_card_container).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncUserCardActivity::class.java
                ).putExtra("self", true)
            )
        }

        view!!.findViewById<LinearLayout>(R.id.card_wallet).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncWalletActivity::class.java
                )
            )
        }

        view!!.findViewById<LinearLayout>(R.id.card_gold).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncGoldActivity::class.java
                )
            )
        }

        view!!.findViewById<LinearLayout>(R.id.card_seniority).onClick {
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_user_profile).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncUserProfileActivity::class.java
                )
            )
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_user_guide).onClick {
            // Unlike the other rows, this one opens nothing directly; it first fetches guide data
            // and navigates once the request finishes.
            getAppNovicePNGs()
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_usage_helper).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncAppUsageHelpActivity::class.java
                )
            )
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_recommend_us).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncRecommendUsActivity::class.java
                )
            )
        }
        view!!.findViewById<UserCenterNormalRowView>(R.id.row_about_us).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncAboutUsActivity::class.java
                )
            )
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_feedback).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncFeedbackActivity::class.java
                )
            )
        }

        view!!.findViewById<UserCenterNormalRowView>(R.id.row_settings).onClick {
            openActivity(
                Intent(
                    mHostContext,
                    IncSettingsActivity::class.java
                )
            )
        }
    }

    override fun initData() {
        // Draws whatever is already cached so the screen is filled without waiting for the
        // network; if nothing is cached, the views stay as inflated until a sync succeeds.
        updateUserWalletInfo()
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        // Only the visible transition recolors the status bar and refreshes, so showing this tab
        // always pulls fresh wallet figures.
        if (isVisible) {
            StatusBarUtils.changeStatusBarColor(activity, UIUtils.getColor(R.color.common_bg_content))
            syncUserWalletInfo()
        }
    }

    override fun setupFragmentComponent(appComponent: AppComponent) {
    }

    /**
     * Shows a loading indicator on subscribe and hides it in both outcomes, and either outcome
     * navigates to the welcome page with request code -1, so the user reaches the guide even when
     * the fetch fails. Binding until ON_DESTROY drops a response that arrives after the fragment
     * is destroyed.
     */
    private fun getAppNovicePNGs() {
        IncService.incServiceAPI.issueGetAppUseGuide().compose(RxSchedulers.networkRequest<APIResponseData<AppUseGuideInfo>>())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .doOnSubscribe { UIHelper.showLoading(mHostContext) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<AppUseGuideInfo>>() {
                override fun success(apiResponse: APIResponseData<AppUseGuideInfo>) {
                    UIHelper.hideLoading()
                    val appUseGuideInfo = apiResponse.data
                    // A response without data still opens the welcome page, just with no bundle.
                    if (appUseGuideInfo != null) {
                        // The guide image list travels as a single string under the key
                        // "novicePNGs".
                        ARouterUtils.navigationWithDefaultAnim(
                            "/iApp/WelcomePage",
                            -1,
                            BundleHelper().putString("novicePNGs", appUseGuideInfo.listPNGs).build()
                        )
                    } else {
                        ARouterUtils.navigationWithDefaultAnim("/iApp/WelcomePage", -1, null)
                    }
                }

                override fun dealError(apiError: APIError) {
                    // Global error handling runs first; then the page opens with a null bundle,
                    // the same as an empty response.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                    ARouterUtils.navigationWithDefaultAnim("/iApp/WelcomePage", -1, null)
                }
            })
    }

    /**
     * Only the card and wallet parts of the response are copied into the cached object; the object
     * is then assigned back to AppAccount.incUserInfo. With no cached user the response is
     * discarded. No error handler is overridden here, so a failure gets only the global processing
     * and no redraw.
     */
    private fun syncUserWalletInfo() {
        getUserCardInfoAndWalletInfo().compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : ApiObserver<IncUserInfo>() {
                override fun success(apiResponse: IncUserInfo) {
                    val incUserInfo = AppAccount.incUserInfo
                    if (incUserInfo != null) {
                        incUserInfo.userCardInfo = apiResponse.userCardInfo
                        incUserInfo.userWalletInfo = apiResponse.userWalletInfo
                        AppAccount.incUserInfo = incUserInfo
                    }
                    // Runs even when nothing was cached, in which case updateUserWalletInfo
                    // returns at its first guard without touching the views.
                    updateUserWalletInfo()
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppComeForegroundEvent(event: CommonBusEvent.AppComeForegroundEvent) {
        // Main-thread delivery is requested, and the check skips the network sync while the app is
        // not in the foreground.
        if (AppUtils.isAppForeground()) {
            syncUserWalletInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onREFRESH_GOLD_PAGE(event: IncEvent.REFRESH_GOLD_PAGE) {
        // Gold and wallet refresh events reuse the same foreground-gated sync, so both pages'
        // changes show up here.
        if (AppUtils.isAppForeground()) {
            syncUserWalletInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onREFRESH_WALLET_PAGE(event: IncEvent.REFRESH_WALLET_PAGE) {
        if (AppUtils.isAppForeground()) {
            syncUserWalletInfo()
        }
    }

    /**
     * [WHY]:修改用户昵称 通知更新
     */
    @Subscribe
    fun onUpdateUserAvatarEvent(event: CommonBusEvent.UpdateNicknameEvent) {
        // Both handlers share the name onUpdateUserAvatarEvent; EventBus tells them apart by the
        // event parameter type. No threadMode is given, so EventBus delivers on the posting
        // thread, and requireView throws if the view is already gone. The nickname color is not
        // reapplied here.
        val incUserInfo = AppAccount.incUserInfo ?: return
        requireView().findViewById<TextView>(R.id.tv_user_name).text = incUserInfo.userWalletInfo?.nick_name ?: "-"
    }

    /**
     * [WHY]:修改用户头像 通知更新
     */
    @Subscribe
    fun onUpdateUserAvatarEvent(event: CommonBusEvent.UpdateUserAvatarEvent) {
        // Here the loading circle is the error image, whereas updateUserWalletInfo uses it as the
        // placeholder.
        val incUserInfo = AppAccount.incUserInfo ?: return
        Glide.with(this).load(incUserInfo.userWalletInfo?.avatar)
            .error(R.drawable.common_circle_image_loading)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(requireView().findViewById<ImageView>(R.id.iv_user_avatar))
    }

    /**
     * [WHY]:更新用户中心的头像、昵称及钱包各项信息
     */
    private fun updateUserWalletInfo() {
        // Either missing level stops the redraw, so the previous values stay on screen.
        val incUserInfo: IncUserInfo = AppAccount.incUserInfo ?: return
        val userWalletInfo: UserWalletInfo = incUserInfo.userWalletInfo ?: return
        Glide.with(this).load(userWalletInfo.avatar).placeholder(R.drawable.common_circle_image_loading)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(requireView().findViewById<ImageView>(R.id.iv_user_avatar))

        requireView().findViewById<TextView>(R.id.tv_user_name).text = (userWalletInfo.nick_name ?: "-")
        // The nickname color comes from the active colorful-nick setting, parsed into a color int
        // on every redraw.
        requireView().findViewById<TextView>(R.id.tv_user_name).setTextColor(
            UserActiveStoreUtil.parseColorfulNickToIntColor(
                UserActiveStoreUtil.getActiveColorfulNickString()
            )
        )
        requireView().findViewById<TextView>(R.id.tv_user_time).text = (userWalletInfo.create_time ?: "-")

        // Money is shown as text with a yuan suffix, for example a money value of "12.5" gives
        // "12.5元".
        requireView().findViewById<TextView>(R.id.tv_wallet_info).text = String.format(
            "%s元",
            StringUtils.getNonNullString(userWalletInfo.money)
        )
        // A missing gold count shows as "0个"; a count of 35 gives "35个". The %d pattern needs an
        // integer argument.
        requireView().findViewById<TextView>(R.id.tv_gold_info).text = String.format(
            "%d个",
            userWalletInfo.gold ?: 0
        )
        // Seniority works the same way, for example 7 gives "7天" and a missing value gives "0天".
        requireView().findViewById<TextView>(R.id.tv_seniority_info).text = String.format(
            "%d天",
            userWalletInfo.seniority ?: 0
        )
    }


}
