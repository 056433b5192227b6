/*
 * Shows one shop item, identified by the "id" intent extra, and lets the user pick a price and
 * then buy, renew, equip, unequip or configure it. initData loads the item detail, which fills the
 * views and the price list and then starts the adorn-state request. That state is mapped to a
 * CommodityState, and updateActionBtnByStock decides which action buttons appear. Every action
 * request re-fetches the state on success so the buttons follow the server, and equip, unequip and
 * renewal also sync the user's active chat bubble or avatar box. The shared fields are filled by
 * earlier responses and read by later requests, and every subscription is bound to ON_DESTROY.
 */
package com.elvedor.android.shop.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.IspStoreType
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.app.service.CoreService
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.ui.dialog.InputPayPasswordDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.shop.R
import com.elvedor.android.shop.api.IspService
import com.elvedor.android.shop.entity.CommodityAdornInfo
import com.elvedor.android.shop.entity.CommodityDetailResponse
import com.elvedor.android.shop.entity.CommodityPriceItem
import com.elvedor.android.shop.event.IspEvent
import com.uber.autodispose.ObservableSubscribeProxy

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.galvafen.library.rxdownload.entity.DownloadBean
import io.galvafen.library.rxdownload.entity.DownloadStatus
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.isp_activity_commodity_detail.*

class IspCommodityDetailInfoActivity : BaseMVPActivity<IPresenter>() {
    companion object {
        /**
         * Request code for the colorful-nickname editor; a RESULT_OK under this code closes this
         * screen in onActivityResult.
         */
        private const val CODE_COLORFUL_NICK = 100
    }

    private val userHouse by lazy { intent.getBooleanExtra("userHouse", false) }
    // Product id sent in the detail, state, buy and renewal requests; an absent extra becomes an
    // empty string rather than null.
    private val commodityId by lazy { intent.getStringExtra("id") ?: "" }
    // Id of the user's owned adornment, taken from the state response and kept as text; equip and
    // unequip refuse to run while it is null.
    private var adornId: String? = null
    private lateinit var chooseItemPriceAdapter: ChooseItemPriceAdapter
    // Holds the currently selected price, or null when none is checked. Buy and renewal require it to be non-null.
    internal var choosePriceItem: CommodityPriceItem? = null
    // Drives which action buttons are shown; null (no state data, or an is_adorn code outside
    // 0..3) leaves all of them hidden.
    private var commodityState: CommodityState? = null
    // Stock from the detail response, read later when is_adorn is 0 to choose between NeedBuy and
    // OutOfStock.
    private var commodityStock: Int? = null
    // Category parsed from the detail response's category_id; it supplies the category parameter
    // for the state, equip and unequip requests and selects the sync and button variants.
    private var ispStoreType: IspStoreType? = null

    // True only when the state response carries an expire_time of exactly 0; it hides the renewal
    // button whatever the state is.
    private var is_forever = false


    override fun getLayoutResourceId(): Int = R.layout.isp_activity_commodity_detail

    override fun initView() {

        // Created here because initListener reads the adapter right afterwards; it starts with an
        // empty list until the price list arrives.
        chooseItemPriceAdapter = ChooseItemPriceAdapter(this)
        rvPriceList.adapter = chooseItemPriceAdapter
    }

    override fun initListener() {
        // The callback argument is ignored and the selection is re-read from the adapter's set, so
        // unchecking the only checked row puts choosePriceItem back to null. Redrawing every row
        // unchecks the row that lost the selection.
        chooseItemPriceAdapter.chooseCallBack = { _ ->
            choosePriceItem = chooseItemPriceAdapter.selectedFilters.firstOrNull()
            chooseItemPriceAdapter.notifyDataSetChanged()
        }
        buyActionBtn.onClick {
            // A chosen price is needed because the purchase request sends its price and day;
            // without it those fields would go out as empty strings.
            if (choosePriceItem == null) {
                ToastHelper.toastMessage("请选择购买价格")
                return@onClick
            }
            // Buy first asks the server about the payment password. Only on success is the
            // password dialog shown, and the entered password goes straight into the purchase
            // request.
            checkUserPayPassword {
                InputPayPasswordDialog.generate {
                    setCompleteCallBack { password ->
                        doBuyProduct(password)
                    }
                    create()
                }.show(supportFragmentManager, "")
            }
        }
        renewalActionBtn.onClick {
            if (choosePriceItem == null) {
                ToastHelper.toastMessage("请选择购买价格")
                return@onClick
            }
            // Renewal opens the password dialog directly, without the server check used by buy,
            // and then calls the same buy-or-renew endpoint.
            InputPayPasswordDialog.generate {
                setCompleteCallBack { password ->
                    doRenewalProduct(password)
                }
                create()
            }.show(supportFragmentManager, "")
        }
        // This button is only visible in the Equipped state; it removes the adornment.
        equippedActionBtn.onClick {
            doUnsetEquipProduct()
        }
        // This button is only visible in the NotEquipped state; it equips the owned adornment.
        notEquippedBtn.onClick {
            doEquipProduct()
        }
        settingBtn.onClick { settingAction() }
    }

    override fun initData() {
        getCommodityDetailInfoData()
    }


    // Loads the product detail behind a loading indicator. If the product is missing, the page
    // stays unfilled and the adorn-state request is skipped, but the price list is still bound
    // when present.
    private fun getCommodityDetailInfoData() {

        IspService.ispServiceAPI
                .issueGetCommodityDetail(commodityId)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<CommodityDetailResponse>>(true))
                .doOnSubscribe { UIHelper.showLoading(this@IspCommodityDetailInfoActivity) }
                .`as`<ObservableSubscribeProxy<APIResponseData<CommodityDetailResponse>>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<CommodityDetailResponse>>() {
                    override fun success(apiResponse: APIResponseData<CommodityDetailResponse>) {
                        UIHelper.hideLoading()
                        // The product block and the price list are handled independently, so
                        // either can be absent without affecting the other.
                        apiResponse
                                .data
                                ?.product
                                ?.let { commodityDetail ->
                                    if (!TextUtils.isEmpty(commodityDetail.name)) {
                                        // The title changes only for a non-empty name; otherwise
                                        // the toolbar keeps its existing title.
                                        setToolBarTitle(commodityDetail.name ?: "详情")
                                    }
                                    if (!TextUtils.isEmpty(commodityDetail.image)) {
                                        Glide.with(this@IspCommodityDetailInfoActivity)
                                                .load(commodityDetail.image)
                                                .into(iv_image)
                                    } else {
                                        // A missing product image collapses the view instead of
                                        // leaving an empty placeholder.
                                        iv_image.visibility = View.GONE
                                    }
                                    // The demonstration image is loaded even when its URL is null,
                                    // with no visibility fallback like the main image has.
                                    Glide.with(this@IspCommodityDetailInfoActivity)
                                            .load(commodityDetail.demonstration)
                                            .transform(CenterCrop())
                                            .into(iv_demonstration)

                                    tv_commodity_desc.text = commodityDetail.desc ?: ""

                                    // A null stock is displayed as 0 here, while commodityStock
                                    // itself keeps the null.
                                    tv_stock.text = String.format("库存：%s件", commodityDetail.stock ?: 0)
                                    commodityStock = commodityDetail.stock
                                    ispStoreType = IspStoreType.parseApiTypeToIspStoreType(commodityDetail.category_id)
                                    // Called only after stock and category are stored, because the
                                    // state mapping reads commodityStock and the request sends the
                                    // category parameter.
                                    getCommodityAdornState()


                                }
                        apiResponse.data?.price_list?.let { commodityPriceList ->
                            chooseItemPriceAdapter.setData(commodityPriceList)
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }

                })
    }

    // Fetches the user's relation to this product and turns it into button state. It runs once
    // after the detail loads and again after each buy, renewal, equip or unequip. An empty data
    // payload clears commodityState, which hides every action button.
    private fun getCommodityAdornState() {
        IspService.ispServiceAPI.issueGetCommodityAdornState(commodityId, ispStoreType?.apiParam() ?: "")
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<CommodityAdornInfo>>(true))
                .`as`<ObservableSubscribeProxy<APIResponseData<CommodityAdornInfo>>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<CommodityAdornInfo>>() {
                    override fun success(apiResponse: APIResponseData<CommodityAdornInfo>) {
                        if (apiResponse.data == null) {
                            commodityState = null
                            updateActionBtnByStock()
                            return
                        }
                        val responseData = apiResponse.data
                        if (responseData != null) {
                            adornId = responseData.adorn_id?.toString()
                            // An expire_time of 0 marks permanent ownership; a null expire_time
                            // hides the deadline text and is not treated as permanent.
                            is_forever = 0L == responseData.expire_time
                            if (responseData.expire_time != null) {
                                tv_deadline.visibility = View.VISIBLE
                                if (is_forever) {
                                    tv_deadline.text = String.format("您已永久拥有此商品")
                                } else {
                                    // Other expire times are passed through the APIDataHelper
                                    // conversion and formatting calls before being shown as the
                                    // expiry line.
                                    tv_deadline.text = String.format("到期时间：%s",
                                            APIDataHelper.generateFormatTimeStamp(APIDataHelper.timestampFor10ByteTo13Byte(responseData.expire_time)))
                                }
                            } else {
                                tv_deadline.visibility = View.GONE
                            }
                            /**
                             * state 装扮的状态：0未购买、1未装配、2装配中、3已过期
                             */
                            when (responseData.is_adorn) {
                                // Not bought: a stock of 3 gives NeedBuy with an enabled buy
                                // button, while a stock of 0 or an unknown stock gives OutOfStock
                                // with a disabled one.
                                0 -> {
                                    commodityState = if ((commodityStock ?: 0) > 0) {
                                        CommodityState.NeedBuy
                                    } else {
                                        CommodityState.OutOfStock
                                    }
                                }
                                1 -> commodityState = CommodityState.NotEquipped
                                2 -> commodityState = CommodityState.Equipped
                                3 -> commodityState = CommodityState.Renewal
                                else -> commodityState = null
                            }

                            // The buttons are refreshed only after adornId, is_forever and
                            // commodityState are all updated, since the button logic reads the
                            // last two.
                            updateActionBtnByStock()
                        }

                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }

                })
    }

    /**
     * 选择购买价格
     */
    inner class ChooseItemPriceAdapter(context: Context) : LQRAdapterForRecyclerView<CommodityPriceItem>(context, emptyList<CommodityPriceItem>().toMutableList(),
            R.layout.isp_rv_item_choose_price) {
        /**
         * Invoked on every check change with that row's item; the activity's handler does not use
         * the argument.
         */
        var chooseCallBack: ((CommodityPriceItem) -> Unit)? = null
        /**
         * Holds at most one item, because checking a row clears the set first, so the list behaves
         * as a single choice.
         */
        var selectedFilters: MutableSet<CommodityPriceItem> = linkedSetOf()

        override fun convert(helper: LQRViewHolderForRecyclerView, item: CommodityPriceItem, position: Int) {
            helper.setText(R.id.tv_name, String.format("%s%s金币", item.day ?: "", item.price ?: ""))

            val view = helper.getView<CheckBox>(R.id.cb_expr)
            // 这里先取消监听设置setChecked，然后设置setChecked再控制销毁监听
            view.setOnCheckedChangeListener(null)

            // The checked state comes from the set, not from the recycled view, so rows stay
            // correct after scrolling.
            view.isChecked = selectedFilters.contains(item)
            view.setOnCheckedChangeListener { view, isCheck ->
                if (isCheck) {
                    selectedFilters.clear()
                    selectedFilters.add(item)
                } else {
                    selectedFilters.remove(item)
                }
                chooseCallBack?.invoke(item)
            }
            // Tapping anywhere on the row toggles the checkbox, unless the checkbox is disabled.
            helper.itemView.setOnClickListener {
                if (view.isEnabled) {
                    view.performClick()
                }
            }

        }

    }

    // Checks the payment password on the server and runs completion only on success. Global error
    // processing is off, so errors are handled here after the base dealError. Code 50002 offers a
    // dialog that routes to the ModifyPayPassword page, other server errors show their message,
    // and non-server errors get nothing extra.
    fun checkUserPayPassword(completion: () -> Unit) {
        IspService.ispServiceAPI
                .issueCheckPayPassword()
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`<ObservableSubscribeProxy<APIResponse>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        completion.invoke()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        when (apiError) {
                            is APIError.ServerError -> {
                                when (apiError.errorCode) {
                                    50002 -> {
                                        CommonActionsDialog.generate {
                                            setContent("请先设置支付密码")
                                            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                                                ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                                            }
                                            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                            create()
                                        }.show(supportFragmentManager, "")
                                    }
                                    else -> ToastHelper.toastMessage(apiError.errorMsg)

                                }
                            }
                        }
                    }
                })
    }

    // Sends the product id, the password, and the chosen price and day. On success it shows the
    // server message, posts a store-list refresh event on the bus and reloads the state, so the
    // buttons follow the new ownership.
    fun doBuyProduct(password: String) {
        IspService.ispServiceAPI
                .issueBuyOrRenewalProduct(APIDataHelper.generateRequestBody(mapOf(
                        Pair("product_id", commodityId),
                        Pair("pay_password", password),
                        Pair("price", choosePriceItem?.price ?: ""),
                        Pair("day", choosePriceItem?.day ?: "")
                )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .`as`<ObservableSubscribeProxy<APIResponse>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        BusProvider.getInstance().post(IspEvent.REFRESH_MY_STORE_LIST())
                        getCommodityAdornState()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        handleAPIError(apiError)
                    }
                })
    }

    // Equips the owned adornment identified by adornId within its category. On success it reloads
    // the state and syncs the user's active item through UserActiveStoreUtil.
    private fun doEquipProduct() {
        if (this.adornId == null) {
            UIHelper.showUnknownErrorWithToast()
            return
        }
        IspService.ispServiceAPI
                .issueEquipCommodity(APIDataHelper.generateRequestBody(mapOf(
                        Pair("id", adornId.toString()),
                        Pair("cate_id", ispStoreType?.apiParam() ?: "")
                )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .`as`<ObservableSubscribeProxy<APIResponse>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        getCommodityAdornState()
                        checkSyncUserActiveProduct()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        handleAPIError(apiError)
                    }
                })
    }

    // Mirror of doEquipProduct that calls the unequip endpoint with the same id and cate_id body,
    // followed by the same state reload and sync.
    private fun doUnsetEquipProduct() {
        if (this.adornId == null) {
            UIHelper.showUnknownErrorWithToast()
            return
        }
        IspService.ispServiceAPI
                .issueUnsetEquipCommodity(APIDataHelper.generateRequestBody(mapOf(
                        Pair("id", adornId.toString()),
                        Pair("cate_id", ispStoreType?.apiParam() ?: "")
                )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .`as`<ObservableSubscribeProxy<APIResponse>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        getCommodityAdornState()
                        checkSyncUserActiveProduct()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        handleAPIError(apiError)
                    }
                })
    }

    // Uses the same endpoint and body as doBuyProduct. The differences are that global error
    // processing is turned off and that success also runs checkSyncUserActiveProduct.
    internal fun doRenewalProduct(password: String) {

        IspService.ispServiceAPI
                .issueBuyOrRenewalProduct(APIDataHelper.generateRequestBody(mapOf(
                        Pair("product_id", commodityId),
                        Pair("pay_password", password),
                        Pair("price", choosePriceItem?.price ?: ""),
                        Pair("day", choosePriceItem?.day ?: "")
                )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .`as`<ObservableSubscribeProxy<APIResponse>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        BusProvider.getInstance().post(IspEvent.REFRESH_MY_STORE_LIST())

                        getCommodityAdornState()
                        checkSyncUserActiveProduct()

                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        handleAPIError(apiError)
                    }
                })
    }

    // Only chat bubbles and avatar boxes are synced. For a chat bubble with a non-empty send-image
    // URL, the image is downloaded locally, and the avatar-box sync passes an empty callback.
    // Other categories do nothing.
    private fun checkSyncUserActiveProduct() {
        when (ispStoreType) {
            IspStoreType.CHAT_BUBBLE ->
                UserActiveStoreUtil.syncActiveChatBubble {
                    it?.chat_send_image?.let { imageUrl ->
                        if (imageUrl.isNotEmpty()) {
                            downloadChatBubbleImage(imageUrl)
                        }
                    }
                }
            IspStoreType.AVATAR_BOX ->
                UserActiveStoreUtil.syncActiveAvatarBox {

                }
            else -> Unit
        }
    }
    // Downloads the bubble image under a name derived by UserActiveStoreUtil.fileName. The
    // observer receives progress statuses, and only the one reporting 100 percent resolves the
    // local file and stores the URL together with its absolute path. A missing file or a download
    // error offers a retry.
    internal fun downloadChatBubbleImage( chat_send_bubble_url: String) {
        val builder = DownloadBean.Builder(chat_send_bubble_url)
                .setSaveName(UserActiveStoreUtil.fileName("send", chat_send_bubble_url))
        CoreService.rxDownload.download(builder.build())
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<DownloadStatus>(true))
                .doOnSubscribe {
                    UIHelper.showLoading(
                            context = this,
                            msg = "请稍后\n为您准备聊天气泡中....")
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`<ObservableSubscribeProxy<DownloadStatus>>(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<DownloadStatus>() {
                    override fun success(apiResponse: DownloadStatus) {
                        UIHelper.hideLoading()
                        KLog.d("iQmi_Log", apiResponse.percent)
                        // Earlier progress emissions only log their percent; the file lookup and
                        // save run only once the status reaches 100.
                        if (apiResponse.percentNumber == 100L) {
                            CoreService.openExistFileOrDownload(chat_send_bubble_url
                            ) { file ->
                                if (file != null) {
                                    val saveAbsolutePath = file.absolutePath
                                    KLog.d("iQmi_Log", "下载的发送方的聊天气泡: url : $chat_send_bubble_url , file : $saveAbsolutePath")
                                    //用愿URL的标志，再加本地文件绝对路径
                                    UserActiveStoreUtil.saveChatBubbleUrlAndFile(chat_send_bubble_url, saveAbsolutePath)
                                } else {
                                    showDownloadChatBubbleFailedDialog(chat_send_bubble_url)
                                }
                            }
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        showDownloadChatBubbleFailedDialog(chat_send_bubble_url)
                    }

                })
    }

    // Confirming calls downloadChatBubbleImage again with the same URL, so retries can repeat
    // until the download succeeds or the user cancels.
    internal fun showDownloadChatBubbleFailedDialog(chat_send_bubble: String) {
        CommonActionsDialog.generate {
            setTitle("提示")
            setContent("未知异常，为您生成聊天气泡失败。是否重新生成？")
            setConfirmBtnLabel("好的") {
                downloadChatBubbleImage(chat_send_bubble)
            }
            setCancelBtnLabel("取消")
            create()
        }.show(supportFragmentManager, "")
    }

    // Only the colorful-nickname category has a settings screen. It receives the current nickname,
    // or an empty string when no account info is loaded.
    private fun settingAction() {
        when (ispStoreType) {
            IspStoreType.COLORFUL_NICK -> {
                val intent = Intent(this@IspCommodityDetailInfoActivity, IspColorfulNicknameActivity::class.java)
                        .putExtra("user_nickname", AppAccount.incUserInfo?.userCardInfo?.nick_name ?: "")
                openActivityForResult(intent, CODE_COLORFUL_NICK)
            }
            else -> Unit
        }
    }

    // Any result other than RESULT_OK, or any other request code, leaves this screen open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_COLORFUL_NICK -> finish()
                else -> Unit
            }
        }
    }

    // Rebuilds the action bar from scratch: everything is hidden first, then the state picks what
    // to show. Equipped with COLORFUL_NICK shows renewal and setting, with RP_SKIN only renewal,
    // and with any other category renewal and the unequip button. NotEquipped shows renewal and
    // equip.
    private fun updateActionBtnByStock() {
        hideAllActionButton()
        when (commodityState) {
            CommodityState.NeedBuy -> {
                buyActionBtn.visibility = View.VISIBLE
                buyActionBtn.isEnabled = true
                buyActionBtn.text = "购买"
            }
            CommodityState.OutOfStock -> {
                buyActionBtn.visibility = View.VISIBLE
                buyActionBtn.isEnabled = false
                buyActionBtn.text = "已售罄"
            }
            CommodityState.NotEquipped -> {
                renewalActionBtn.visibility = View.VISIBLE
                notEquippedBtn.visibility = View.VISIBLE
            }
            CommodityState.Equipped -> {
                renewalActionBtn.visibility = View.VISIBLE
                if (ispStoreType == IspStoreType.COLORFUL_NICK) {
                    settingBtn.visibility = View.VISIBLE
                } else if (ispStoreType != IspStoreType.RP_SKIN) {
                    equippedActionBtn.visibility = View.VISIBLE
                }
            }
            CommodityState.Renewal -> {
                renewalActionBtn.visibility = View.VISIBLE
            }
            else -> Unit
        }
        // Runs after the state branch, so a permanent item never shows renewal, even in the
        // NotEquipped or Equipped states.
        if (is_forever) {
            renewalActionBtn.visibility = View.GONE
        }
    }

    // Every state path starts from this, so a button left visible by an earlier state cannot
    // survive a state change.
    private fun hideAllActionButton() {
        buyActionBtn.visibility = View.GONE
        renewalActionBtn.visibility = View.GONE
        equippedActionBtn.visibility = View.GONE
        notEquippedBtn.visibility = View.GONE
        settingBtn.visibility = View.GONE
    }

    // Mapped from is_adorn in the state response: 0 splits into NeedBuy or OutOfStock by stock, 1
    // is NotEquipped, 2 is Equipped and 3 is Renewal.
    enum class CommodityState {
        NeedBuy,
        OutOfStock,
        Equipped,
        NotEquipped,
        Renewal
    }

    // Shared error handling for buy, renewal, equip and unequip, run after the base dealError.
    // Code 50002 opens the dialog leading to ModifyPayPassword, 50004 routes to
    // /iOrg/GoldLackDialog with a scale-in transition, and other server errors show their message.
    private fun handleAPIError(apiError: APIError) {
        when (apiError) {
            is APIError.ServerError -> {
                when (apiError.errorCode) {
                    50002 -> {
                        CommonActionsDialog.generate {
                            setContent("请先设置支付密码")
                            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                                ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                            }
                            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                            create()
                        }.show(supportFragmentManager, "")
                    }
                    50004 -> {
                        ARouter.getInstance().build("/iOrg/GoldLackDialog")
                                .withTransition(R.anim.common_dialog_scale_in, 0)
                                .navigation(this)
                    }
                    else -> ToastHelper.toastMessage(apiError.errorMsg)

                }
            }
        }
    }


    // No dependency injection is set up for this screen, and no presenter is created here.
    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
