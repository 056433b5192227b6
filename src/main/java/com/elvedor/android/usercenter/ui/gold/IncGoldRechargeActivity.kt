/*
 * Shows the purchasable gold packages and sends the chosen one to the payment screen. initView
 * attaches an empty adapter, initData fills it from one network request, and the pay button reads
 * the adapter's selected position. That selection index is the only state the rows and the button
 * share. It starts at 0, so the first package is already chosen when data arrives.
 */
package com.elvedor.android.usercenter.ui.gold

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.CommonItemDecoration
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.GoldInfo
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.inc_activity_gold_recharge.*

@Route(path = ARouterPathConstants.PATH_INC_GOLD_RECHARGE)
class IncGoldRechargeActivity : BaseMVPActivity<IPresenter>() {

    // lateinit, so initView must assign it before the click handler or the success callback touch
    // it.
    private lateinit var rechargeAdapter: GoldRechargeAdapter

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_gold_recharge

    override fun initView() {
        rechargeAdapter = GoldRechargeAdapter(this, mutableListOf())
        // Inserts an 8dp spacer in the content background colour between rows.
        rvGoldRechargeType.addItemDecoration(CommonItemDecoration(
                1,
                UIUtils.dip2Px(8),
                UIUtils.getColor(R.color.common_bg_content),
                null
        ))
        rvGoldRechargeType.adapter = rechargeAdapter
    }

    override fun initListener() {
        rechargeNow.onClick {
            // Nothing to pay for while the list is still empty
            val data = rechargeAdapter.data.getOrNull(rechargeAdapter.preChoosePos) ?: return@onClick
            val goldId = data.id;
            val goldName = data.name;
            // A missing or non-numeric price, such as "abc", becomes null and the tap does
            // nothing. A price of "12.5" passes on as 12.5.
            val priceValue = data.price?.toDoubleOrNull()
            if (goldId != null && goldName != null && priceValue != null) {
                // The id goes as a String and the price as a Double extra, so the payment screen
                // has to read them with matching types.
                openActivity(Intent(this, IncGoldPaymentActivity::class.java)
                        .putExtra("goldId", goldId.toString())
                        .putExtra("goldName", goldName)
                        .putExtra("goldPrice", priceValue))
                // Removes this screen, so backing out of payment does not land here again.
                finish()
            }
        }
    }

    override fun initData() {
        // doOnSubscribe sits above subscribeOn(mainThread), so the loading dialog is shown from
        // the main thread. The subscription is disposed at ON_DESTROY.
        IncService.incServiceAPI.issueGetGoldInfo()
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this);
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseListData<GoldInfo>>() {

                    override fun success(apiResponse: APIResponseListData<GoldInfo>) {
                        // Loading is hidden in both the success path and the error path.
                        UIHelper.hideLoading();
                        // preChoosePos is not reset here, so it keeps whatever position was set
                        // before the reload.
                        rechargeAdapter.setData(apiResponse.data)
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading();
                    }
                })
    }

    inner class GoldRechargeAdapter(context: Context, data: MutableList<GoldInfo>) : LQRAdapterForRecyclerView<GoldInfo>(context, data, R.layout.inc_rv_item_gold_recharge) {

        /**
         * Index of the selected row, read by the recharge button to pick the item.
         */
        var preChoosePos = 0

        override fun convert(helper: LQRViewHolderForRecyclerView, item: GoldInfo, position: Int) {
            val llRechargeType = helper.getView<View>(R.id.ll_recharge_type)
            helper.setText(R.id.tv_name, item.name ?: "")
                .setText(R.id.tv_price, APIDataHelper.generatePriceString(item.price?.toDoubleOrNull() ?: 0.0, 0))
            llRechargeType.isSelected = (preChoosePos == position)
            // Moves the selection and rebinds every row so the old row loses its selected flag.
            // For example, tapping row 2 while row 0 is chosen clears row 0 and marks row 2.
            llRechargeType.onClick {
                preChoosePos = position
                notifyDataSetChanged()
            }
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
