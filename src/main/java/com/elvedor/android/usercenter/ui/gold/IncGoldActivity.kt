/*
 * Shows the user's gold balance and a short list of gold records, with links to the full record
 * list and to the recharge screen. initData loads both with a loading indicator, and a
 * REFRESH_GOLD_PAGE event reloads both without one. Each load sends a network request through
 * shared scheduling and global error handling. It is disposed at ON_DESTROY, and it hides the
 * indicator on success or error only if it showed it. goldRecordAdapter is lateinit and only set
 * in initView, so the record callback relies on initView having run first.
 */
package com.elvedor.android.usercenter.ui.gold

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.GoldRecord
import com.elvedor.android.usercenter.entity.GoldRemain
import com.elvedor.android.usercenter.event.IncEvent
import com.elvedor.android.usercenter.ui.adapter.GoldRecordAdapter
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.Subscribe

class IncGoldActivity :BaseMVPActivity<IPresenter>(){
    //金币记录适配器
    private lateinit var goldRecordAdapter: GoldRecordAdapter

    override fun getLayoutResourceId(): Int {

        return R.layout.inc_activity_gold
    }

    override fun setupActivityComponent( appComponent: AppComponent) {

    }

    override fun initView() {
        // Starts with an empty list, and syncGoldRecord fills it when its request succeeds.
        goldRecordAdapter= GoldRecordAdapter(this, mutableListOf())
        findViewById<LQRRecyclerView>(R.id.rvGoldRecord).adapter=goldRecordAdapter
    }

    override fun initListener() {
        //查看更多记录
        findViewById<LinearLayout>(R.id.llMoreRecord).onClick{
            openActivity(Intent(this,IncGoldRecordActivity::class.java))
        }
        //充值
        findViewById<TextView>(R.id.goldRechargeBtn).onClick{
            openActivity(Intent(this,IncGoldRechargeActivity::class.java))

        }
    }

    override fun initData() {
        syncUserGoldRemain(true)
        syncGoldRecord(true)
    }

    @Subscribe
    fun RECEIVE_REFRESH_GOLD_PAGE(event: IncEvent.REFRESH_GOLD_PAGE){
        syncUserGoldRemain(false)
        syncGoldRecord(false)
    }

    /**
     * 同步云币余额
     */
    private fun syncUserGoldRemain(showloading:Boolean){
        IncService.incServiceAPI.issueGetGoldRemain()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                // Runs at subscription time, and the subscribeOn(mainThread) below it puts that
                // subscription, and so showLoading, on the main thread.
                if(showloading)UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object:ApiObserver<APIResponseData<GoldRemain>>(){
                override fun success(apiResponse: APIResponseData<GoldRemain>) {
                    if(showloading)UIHelper.hideLoading()
                    apiResponse.data?.let {
                       // A null gold is shown as "0". A null data leaves the previous text
                       // unchanged.
                       findViewById<TextView>(R.id.tv_gold_remain).text="${it.gold?:0}"
                    }
                }


                override fun dealError(apiError: APIError) {
                    // Keeps the base observer's error handling, then closes the dialog this method
                    // opened.
                    super.dealError(apiError)
                    if(showloading)UIHelper.hideLoading()
                }
            })
    }

    /**
     * 同步云币记录
     */
    private fun syncGoldRecord(showloading: Boolean){
        IncService.incServiceAPI.issueGetGoldRecord()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                if(showloading)UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object:ApiObserver<APIPageableResponseListData<GoldRecord>>(){
                override fun success(apiResponse: APIPageableResponseListData<GoldRecord>) {
                    if(showloading)UIHelper.hideLoading()
                    // The request passes no page argument, so the adapter gets only the page the
                    // server returns, which is a preview for the full record screen.
                    goldRecordAdapter.setData(apiResponse.pageableData)
                }


                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    if(showloading)UIHelper.hideLoading()
                }
            })
    }
}
