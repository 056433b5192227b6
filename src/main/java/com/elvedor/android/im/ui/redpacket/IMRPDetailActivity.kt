/*
 * Shows the details of one red packet: a header with the sender's avatar, name, type label,
 * greeting, a claim summary and the viewer's own amount, followed by a paged list of claim
 * records. Intent extras supply the packet id, group id, packet type, skin image and sender info,
 * and lazy properties read each of them once. initView builds the header and record adapter,
 * initListener wires pull-to-refresh and load-more, and initData starts the detail request, the
 * first record page and, for Member packets, the member strip. Every record request goes through
 * syncRPRobRecords, which shares pageNum with both listeners and drops any response whose page is
 * no longer the current one.
 */
package com.elvedor.android.im.ui.redpacket

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.elvedor.android.commonres.entity.CoreUserInfo
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.entity.IMRPDetail
import com.elvedor.android.im.entity.IMRPRecord
import com.elvedor.android.im.entity.colorfulNick
import com.elvedor.android.im.entity.user_avatar
import com.elvedor.android.im.entity.user_name
import com.elvedor.android.im.ui.adapter.IMRPCircleMemberAdapter
import com.elvedor.android.im.widget.RedPacketType
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.im_rp_activity_detail.*

class IMRPDetailActivity : BaseMVPActivity<IPresenter>() {

    // Assigned in initView before initHeaderView runs, which needs it to attach the header, so
    // that order must hold.
    private lateinit var imrpRecordAdapter: IMRPRecordAdapter
    // Set in initHeaderView and written by the syncRPDetail callback, so it must be assigned
    // before a detail response can arrive.
    private lateinit var tv_rp_record_info: TextView
    private lateinit var tvRobMoney: TextView
    // Only created for Member packets and null otherwise, which is why syncRPMembers reaches it
    // through safe calls.
    private var imRPCircleMemberAdapter: IMRPCircleMemberAdapter? = null
    private var tvMemberCountValue: TextView? = null
    // Page of claim records currently wanted: refresh resets it to 1 and load-more increments it.
    // Each request captures its own copy to compare against this when the response arrives.
    private var pageNum: Int = 1

    // Read on first use only; a missing extra becomes an empty string rather than null.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    private val redPacketId by lazy {
        intent.getStringExtra("ID") ?: ""
    }

    // Can be null when the extra does not parse. A null type skips the type label in the header,
    // the member strip and the lucky flag in the rows.
    private val rpType by lazy {
        val moneyType = intent.getStringExtra("money_type_special")
                ?: ""
        RedPacketType.parseValueToRedPacketType(moneyType)
    }

    // An empty value skips the skin image load entirely.
    private val rpSkinDetailImage by lazy {
        intent.getStringExtra("config_rp_skin_detail_image") ?: ""
    }
    override fun getLayoutResourceId(): Int = R.layout.im_rp_activity_detail
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        StatusBarUtils.changeStatusBarColor(this, UIUtils.getColor(R.color.rp_status_bar_color))

        // The toolbar's right text opens the leader record screen for this group.
        getSmartToolBar()?.apply {
            setRightTextClickListener({
                ARouterUtils.navigationWithDefaultAnim(
                        "/iOrg/RPLeaderRecord",
                        -1,
                        BundleHelper()
                                .putString("hx_group_id", hx_group_id)
                                .build())
            })
        }

        // Starts with an empty mutable list; setData and addMoreData fill it once records arrive.
        imrpRecordAdapter = IMRPRecordAdapter(this, emptyList<IMRPRecord>().toMutableList())
        initHeaderView()
        // The loading footer is attached to the adapter first, then its header-and-footer wrapper
        // becomes the list's adapter.
        rvRPDetail.initLoadingFooterView(imrpRecordAdapter)
        rvRPDetail.adapter = imrpRecordAdapter.getHeaderAndFooterAdapter()
    }

    private fun initHeaderView() {
        val headerView = LayoutInflater.from(this).inflate(R.layout.im_rp_detail_header, null)
        val rpSkinLayout = headerView.findViewById<View>(R.id.rpSkinLayout)
        if (!TextUtils.isEmpty(rpSkinDetailImage)) {
            // A CustomViewTarget lets the loaded drawable become the layout's background instead
            // of an image. Failure and clearing do nothing, so the layout keeps its existing
            // background.
            Glide.with(this).load(rpSkinDetailImage).into(object : CustomViewTarget<View, Drawable>(rpSkinLayout) {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    rpSkinLayout.background = resource
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                }

            })
        }

        val iv_avatar = headerView.findViewById<ImageView>(R.id.iv_user_avatar)
        val tv_nickname = headerView.findViewById<TextView>(R.id.tv_nickname)
        val tv_greetings = headerView.findViewById<TextView>(R.id.tv_greetings)
        // A missing avatar URL becomes an empty string, and the error drawable covers that case.
        Glide.with(this).load(intent.getStringExtra("extra_red_packet_sender_avatar") ?: "")
                .error(R.drawable.common_circle_image_loading)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(iv_avatar)
        // With a parsed type, the name becomes a spannable: the sender name plus suffix at 16,
        // then the type's chat name at 10 on the rounded background span. Without a type, a plain
        // formatted string without the label is used instead.
        tv_nickname.text = rpType?.let {
            SpanUtils()
                    .append("${intent.getStringExtra("extra_red_packet_sender_name")
                            ?: ""}的红包 ")
                    .setFontSize(16, true)
                    .append(" ${it.redPacketTypeChatName()} ").setFontSize(10, true)
                    .setRoundBackgroundSpan(rpTypeBgSpannable)
                    .create()
        }
                ?: String.format("%s的红包", intent.getStringExtra("extra_red_packet_sender_name")
                        ?: "")

        tv_greetings.text = intent.getStringExtra("money_greeting") ?: ""
        val llRPMembers = headerView.findViewById<LinearLayout>(R.id.ll_rp_members)
        // Only Member packets show the member strip. Its "more" button opens the special members
        // screen with the group and packet ids.
        if (rpType == RedPacketType.Member) {
            llRPMembers.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.ivMoreMembers).onClick {
                // This local intent shadows the activity's intent inside the click handler.
                val intent = Intent(this, IMRPDetailSpecialMembersActivity::class.java)
                        .putExtra("hx_group_id", hx_group_id)
                        .putExtra("ID", redPacketId)
                openActivity(intent)
            }
            imRPCircleMemberAdapter = IMRPCircleMemberAdapter(this, hx_group_id)
            headerView.findViewById<LQRRecyclerView>(R.id.rvRPMembers).adapter = imRPCircleMemberAdapter
            tvMemberCountValue = headerView.findViewById<TextView>(R.id.tvMemberCountValue)
        } else {
            llRPMembers.visibility = View.GONE
        }
        tvRobMoney = headerView.findViewById<TextView>(R.id.tvRobMoney)
        tv_rp_record_info = headerView.findViewById<TextView>(R.id.tv_rp_record_info)

        // The header is added to the record adapter, so it scrolls together with the records.
        imrpRecordAdapter.addHeaderView(headerView)
    }

    override fun initListener() {
        swipeRPDetail!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe gesture already shows the refresh indicator, so the reload passes
                // false for showLoading and only resets the page.
                pageNum = 1
                syncRPRobRecords(false, false)
            }
        })
        rvRPDetail.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is ignored while a refresh is running, so pageNum is not bumped while
                // page 1 is being fetched.
                if (swipeRPDetail.isRefreshing) {
                    return
                }
                // For example, pageNum 2 becomes 3 and page 3 is requested.
                pageNum++
                syncRPRobRecords(false, true)
            }
        })
    }

    override fun initData() {
        // These requests are independent, and their responses may arrive in any order.
        syncRPDetail()
        syncRPRobRecords(true, false)

        if (rpType == RedPacketType.Member) {
            syncRPMembers()
        }
    }

    // A loading dialog is shown on subscribe and hidden on both success and error.
    private fun syncRPDetail() {
        IMService.imServiceAPI.issueGetRPDetailInfo(redPacketId)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<IMRPDetail>>() {
                    override fun success(apiResponse: APIResponseData<IMRPDetail>) {
                        apiResponse.data?.run {
                            // A non-zero is_expire shows claim progress; zero shows the expired
                            // text. With red_sum 10 and surplus_red 3, the claimed part reads
                            // 7/10. A surplus of 0 shows the finish time instead, and a negative
                            // one matches neither branch, leaving the text unchanged.
                            if (is_expire != 0) {
                                if ((surplus_red ?: 0) > 0) {
                                    tv_rp_record_info.text = String.format("%s个红包共%s元，已领取%s/%s",
                                            red_sum.toString(),
                                            red_price_sum,
                                            (red_sum ?: 0) - (surplus_red ?: 0),
                                            red_sum.toString()
                                    )
                                } else if ((surplus_red ?: 0) == 0) {
                                    tv_rp_record_info.text = String.format("%s个红包共%s元，%s分钟被抢完。",
                                            red_sum.toString(),
                                            red_price_sum,
                                            rob_finish_time.toString()
                                    )
                                }
                            } else {
                                // tvRPTips is looked up in the activity layout, not the header,
                                // and is only made visible here.
                                findViewById<TextView>(R.id.tvRPTips).visibility = View.VISIBLE
                                tv_rp_record_info.text = String.format("该红包已过期。已领取%s/%s，共%s/%s元",
                                        expire_surplus_red.toString(),
                                        red_sum.toString(),
                                        expire_surplus_price,
                                        red_price_sum
                                )
                            }

                            // The viewer's amount is only made visible when rob_price is
                            // non-empty; otherwise its visibility is left untouched.
                            if (!rob_price.isNullOrEmpty()) {
                                tvRobMoney.visibility = View.VISIBLE
                                tvRobMoney.text = String.format("￥%s", rob_price)
                            }
                        }

                        UIHelper.hideLoading()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }

                })
    }

    private fun syncRPMembers() {
        // Only the first 20 members are fetched for the strip; the full list lives in the special
        // members screen.
        IMService.imServiceAPI.issueGetRPSpecialMembers(redPacketId, 1, 20)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(false))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<CoreUserInfo>>() {
                    override fun success(apiResponse: APIPageableResponseListData<CoreUserInfo>) {
                        imRPCircleMemberAdapter?.setData(apiResponse.pageableData)
                        if (tvMemberCountValue != null) {
                            // The count shows the response total, or 0 when data is null.
                            tvMemberCountValue?.text = String.format("专属人（%s）", apiResponse.data?.total
                                    ?: 0)
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                    }

                })
    }

    // showLoading turns on the swipe indicator for the first load, and loadMore marks the footer
    // busy. Load-more is re-enabled on every request, including a refresh after an earlier
    // noMoreData.
    fun syncRPRobRecords(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipeRPDetail.isRefreshing = true
        }
        if (loadMore) {
            rvRPDetail.loadMoreDoing()
        }
        rvRPDetail.setLoadingMoreEnabled(true)
        // Captured so a stale response can be recognised. For example, if a refresh sets pageNum
        // to 1 while page 3 is loading, page 3 arrives with requestPage 3 ≠ 1 and is dropped.
        val requestPage = pageNum
        IMService.imServiceAPI.issueGetRPRecord(redPacketId, requestPage)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<IMRPRecord>>() {
                    override fun success(apiResponse: APIPageableResponseListData<IMRPRecord>) {
                        if (loadMore) {
                            // The footer is released before the stale check, so it never stays
                            // busy. The refresh indicator is left for the current request to
                            // clear.
                            rvRPDetail.loadMoreDone()
                        }
                        if (requestPage != pageNum) return

                        // Page 1 replaces the rows, but an empty first page leaves the old rows in
                        // place. Later pages are only appended when hasMoreData is set.
                        if (requestPage == 1) {
                            if (!apiResponse.isEmptyData) {
                                imrpRecordAdapter.setData(apiResponse.pageableData)
                            }
                        } else if (apiResponse.hasMoreData) {
                            imrpRecordAdapter.addMoreData(apiResponse.pageableData)
                        }

                        // The last page switches the footer to its no-more-data state, and a later
                        // request re-enables it.
                        if (apiResponse.isLastPage) {
                            rvRPDetail.noMoreData()
                        }

                        swipeRPDetail.isRefreshing = false
                    }

                    // On a failed load-more, the retry reissues the request with the
                    // already-incremented pageNum, so it fetches the same page again.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        swipeRPDetail.isRefreshing = false
                        if (loadMore) {
                            rvRPDetail.loadMoreError { view -> syncRPRobRecords(false, true) }
                        }
                    }
                })
    }

    // Rounded background behind the red packet type label in the sender line.
    private val rpTypeBgSpannable = object : SpanUtils.RoundBackgroundSpan(
            Color.parseColor("#FDCEA8"),
            Color.parseColor("#F7433F")) {

        // One dp is used both as the corner radius and as an extra downward offset for the text
        // baseline.
        private val mRadius = UIUtils.dip2Px(1)

        // The box takes its height from the font metrics and is centred on the line. For example,
        // top 0 and bottom 40 give centerY 20; metrics top −30 and bottom 8 give halfH 19, so the
        // box spans 1 to 39. The baseline sits at the box top plus |ascent| plus the radius.
        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val centerY = (bottom + top).toFloat() / 2f
            val halfH: Float = (paint.fontMetrics.bottom - paint.fontMetrics.top) / 2f
            val rectF = RectF(
                    x,
                    centerY - halfH,
                    x + paint.measureText(text, start, end),
                    centerY + halfH)

            // The passed paint is recoloured twice: first the background, then the text.
            paint.color = bgColor
            canvas.drawRoundRect(rectF, mRadius.toFloat(), mRadius.toFloat(), paint)

            paint.color = textColor
            canvas.drawText(text, start, end, x, centerY - halfH + Math.abs(paint.fontMetrics.ascent) + mRadius, paint)
        }

    }

    // An inner class, so convert can read the activity's rpType.
    inner class IMRPRecordAdapter(context: Context, data: MutableList<IMRPRecord>) :
            LQRAdapterForRecyclerView<IMRPRecord>(context, data, R.layout.im_rv_item_rp_record) {

        override fun convert(helper: LQRViewHolderForRecyclerView, item: IMRPRecord, position: Int) {

            val iv_avatar = helper.getView<ImageView>(R.id.iv_avatar)
            Glide.with(helper.context)
                    .load(item.user_avatar)
                    .transform(CenterCrop(), GlideCircleTransform())
                    .into(iv_avatar)

            // A null price becomes an empty string before the unit suffix.
            helper.setText(R.id.tv_nickname, item.user_name)
                    .setTextIntColor(R.id.tv_nickname, item.colorfulNick)
                    .setText(R.id.tv_money, String.format("%s元", item.price ?: ""))
                    .setText(R.id.tv_time, item.create_time)

            // Only for Lucky packets, the record at position 0 gets the luck flag. Every other row
            // hides it explicitly, because recycled views may still show it.
            if (position == 0 && rpType == RedPacketType.Lucky) {
                helper.setViewVisibility(R.id.tv_luck_flag, View.VISIBLE)
            } else {
                helper.setViewVisibility(R.id.tv_luck_flag, View.GONE)
            }
        }
    }
}
