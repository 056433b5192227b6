/*
 * Shows the card for one user, loaded from the server, and binds its fields into the layout.
 * userId and isSelf are read lazily from the intent and steer every step. initData starts separate
 * requests for the card, the skin and, for another user, the like status, so their results can
 * arrive in any order. For another user, only the like status sets the like button and the QQ and
 * WeChat rows. Liking sends a request and then reloads that status rather than changing the views
 * directly.
 */
package com.elvedor.android.usercenter.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.entity.UserCardInfo
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.LikeSomebodyStatusInfo
import com.elvedor.android.usercenter.views.IncUserCardGridItemView
import com.elvedor.android.usercenter.views.IncUserCardItemView

import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * A user's card: the own one (extra "self") or another user's ("other_user_id"; chat and group
 * screens also pass "fromChat", "hx_group_id" and "hx_user_id"), drawn on the active card skin.
 * Another user's card can be liked; their QQ and WeChat show once both like each other.
 */
@Route(path = ARouterPathConstants.PATH_INC_USER_CARD)
class IncUserCardActivity : BaseMVPActivity<IPresenter>() {

    /** The user shown; null only when neither extra names one. */
    private val userId: String? by lazy {
        // With "self" set, the id comes from the cached account. If that cache is empty, the id is
        // null and initData loads nothing.
        if (intent.getBooleanExtra("self", false)) AppAccount.incUserInfo?.user_id else intent.getStringExtra("other_user_id")
    }

    private val isSelf: Boolean by lazy {
        // A card opened by other_user_id that names the signed-in user still counts as self.
        // Example: other_user_id "42" with a cached user_id of "42" gives true, so the own-card
        // request and contact rows are used.
        intent.getBooleanExtra("self", false) || (userId != null && userId == AppAccount.incUserInfo?.user_id)
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_user_card
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
        // Only another user's card can be liked.
        findViewById<TextView>(R.id.tv_like_now).visibility = if (isSelf) View.GONE else View.VISIBLE
        // The own contacts are shown as they are; another user's wait for the like status.
        findViewById<IncUserCardItemView>(R.id.uci_qq).updateCopyableVisibility(View.GONE)
        // The copy icons start hidden so none shows before data arrives. showContact turns one
        // back on only for a non-empty value.
        findViewById<IncUserCardItemView>(R.id.uci_wechat).updateCopyableVisibility(View.GONE)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_like_now).onClick { likeNow() }
    }

    override fun initData() {
        // With no user named, nothing is requested and the layout keeps its defaults.
        val shownUserId = userId ?: return
        if (isSelf) {
            // The cached card shows at once; the request below brings it up to date.
            AppAccount.incUserInfo?.userCardInfo?.let { showCard(it) }
        }
        // The own card uses a request with no parameters. Another user's card sends the id in the
        // body as the key "id".
        val request = if (isSelf) IncService.incServiceAPI.issueGetMineUserCardInfo()
        else IncService.incServiceAPI.issueGetOtherUserCardInfo(APIDataHelper.generateRequestBody(mapOf("id" to shownUserId)))
        // Loading is shown on subscribe and hidden in both success and dealError. The subscription
        // is bound to end at ON_DESTROY, so late callbacks do not touch views after the screen is
        // gone.
        request.compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<UserCardInfo>>() {
                override fun success(apiResponse: APIResponseData<UserCardInfo>) {
                    UIHelper.hideLoading()
                    // A success with no data keeps what is already shown, such as the cached own
                    // card.
                    apiResponse.data?.let { showCard(it) }
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
        // For another user, the QQ and WeChat rows are filled only here, through the status
        // response.
        if (!isSelf) {
            syncLikeStatus(shownUserId)
        }
        // An empty skin keeps the plain background.
        UserActiveStoreUtil.syncActiveCardSkin(this, shownUserId) { skinImage ->
            if (!skinImage.isNullOrEmpty()) {
                // Glide is given this activity, so the load follows its lifecycle.
                Glide.with(this).load(skinImage).transform(CenterCrop()).into(findViewById<ImageView>(R.id.iv_card_skin))
            }
        }
    }

    private fun showCard(card: UserCardInfo) {
        // Called with the cached card and again with the server's card, so each field is
        // overwritten. A null field shows "-", and a null signature shows empty text.
        Glide.with(this).load(card.avatar)
            .placeholder(R.drawable.common_circle_image_loading)
            .error(R.drawable.common_circle_image_loading)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(findViewById<ImageView>(R.id.iv_user_avatar))
        findViewById<TextView>(R.id.tv_user_name).text = card.nick_name ?: "-"
        findViewById<TextView>(R.id.tv_user_signature).text = card.signature ?: ""
        findViewById<IncUserCardGridItemView>(R.id.ucgi_gender).updateItem(card.sex ?: "-")
        findViewById<IncUserCardGridItemView>(R.id.ucgi_height).updateItem(card.height ?: "-")
        findViewById<IncUserCardGridItemView>(R.id.ucgi_weight).updateItem(card.weight ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_birthday).updateItem(rightText = card.birthday ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_location).updateItem(rightText = card.location ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_hometown).updateItem(rightText = card.home ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_education).updateItem(rightText = card.education ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_career).updateItem(rightText = card.profession ?: "-")
        findViewById<IncUserCardItemView>(R.id.uci_salary).updateItem(rightText = card.salary ?: "-")
        // Another user's contacts are skipped, so a card response cannot reveal them before the
        // like status does.
        if (isSelf) {
            showContact(R.id.uci_qq, card.qq)
            showContact(R.id.uci_wechat, card.wechat)
        }
    }

    /** An empty contact shows the hint instead, without the copy icon. */
    private fun showContact(itemId: Int, contact: String?) {
        val item = findViewById<IncUserCardItemView>(itemId)
        if (contact.isNullOrEmpty()) {
            // For self, an empty contact gets the not-filled text. For another user, it gets the
            // text about liking each other.
            item.updateItem(rightText = if (isSelf) "未填写" else "双方相互喜欢后可见")
            item.updateCopyableVisibility(View.GONE)
        } else {
            item.updateItem(rightText = contact)
            item.updateCopyableVisibility(View.VISIBLE)
        }
    }

    /**
     * Errors go through processGlobalError with false and there is no dealError override; no
     * loading dialog is shown for this request.
     */
    private fun syncLikeStatus(shownUserId: String) {
        IncService.incServiceAPI.issueLikeSomebodyStatus(shownUserId)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<LikeSomebodyStatusInfo>>() {
                override fun success(apiResponse: APIResponseData<LikeSomebodyStatusInfo>) {
                    val status = apiResponse.data ?: return
                    // Only is_like equal to 1 counts as liked; any other value, such as 0, keeps
                    // the button enabled.
                    val liked = status.is_like == 1
                    findViewById<TextView>(R.id.tv_like_now).apply {
                        text = if (liked) "已喜欢" else "喜欢TA"
                        // A liked user's button is disabled, so the like request cannot be sent
                        // twice from it.
                        isEnabled = !liked
                    }
                    // Whether QQ and WeChat appear depends only on what this response carries;
                    // empty values fall back to the hint.
                    showContact(R.id.uci_qq, status.qq)
                    showContact(R.id.uci_wechat, status.we_chat)
                }
            })
    }

    private fun likeNow() {
        // The lazy userId is read again because the click listener does not receive it.
        val shownUserId = userId ?: return
        IncService.incServiceAPI.issueLikeSomebody(APIDataHelper.generateRequestBody(mapOf("id" to shownUserId)))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    // The server's message is used as the toast text even on success.
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    // The button and contacts are reloaded from the server rather than set
                    // locally, so they show what the server now reports.
                    syncLikeStatus(shownUserId)
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }
}
