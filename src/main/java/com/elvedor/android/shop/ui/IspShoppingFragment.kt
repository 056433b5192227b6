/*
 * Shop fragment that lists commodity categories and shows the commodities of the selected one in a
 * second list. Server categories load in initData, and fixed entries are wrapped around them:
 * three at the front and a warehouse entry at the end. Tapping a category records its position and
 * id, then runs one of three network requests, each of which replaces the commodity adapter's data
 * and scrolls to the top. The recorded id is shared state: the commodity click handler reads it to
 * flag warehouse items, and the refresh event reads it to decide whether to reload. All requests
 * stay bound until ON_DESTROY.
 */
package com.elvedor.android.shop.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.elvedor.android.commonres.helper.changeLeftDrawableIcon
import com.elvedor.android.commonres.ui.BaseMVPFragment
import com.elvedor.android.commonres.util.CommonGridItemDecoration
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.shop.R
import com.elvedor.android.shop.api.IspService
import com.elvedor.android.shop.entity.CommodityItem
import com.elvedor.android.shop.entity.CommodityItemCategory
import com.elvedor.android.shop.entity.MyStoreItem
import com.elvedor.android.shop.event.IspEvent
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolder
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.adapter.OnItemClickListener
import io.library.android.recyclerview.LQRRecyclerView
import org.greenrobot.eventbus.Subscribe

/**
 * Registers the fragment with ARouter under the shop path so it can be created by route.
 */
@Route(path = ARouterPathConstants.PATH_ISP_SHOPPING)
class IspShoppingFragment : BaseMVPFragment<IPresenter>() {
    private lateinit var mCategoryAdapter: CategoryAdapter
    private lateinit var mCommodityAdapter: CommodityAdapter
    /**
     * Holds the id of the selected category. It stays invalidItemId until a tap or a successful
     * category load sets it. Commodity clicks and REFRESH_MY_STORE_LIST both read it.
     */
    private var chooseItemId: Int = invalidItemId

    companion object {
        /**
         * Negative ids mark the fixed local categories; the click handler matches them before it
         * falls back to a server category request.
         */
        private const val invalidItemId = -1000
        private const val recommendItemId: Int = -1  //推荐
        private const val latestItemId: Int = -2  //新品
        private const val specialItemId: Int = -3  //特惠
        private const val storeItemId: Int = -10  //仓库
    }

    override fun getLayoutResourceId(): Int = R.layout.isp_fragment_shopping

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        if (isVisible) {
            StatusBarUtils.changeStatusBarColor(
                activity,
                UIUtils.getColor(R.color.common_white_full)
            )
        }
    }

    override fun initView(view: View) {
        mCategoryAdapter = CategoryAdapter(mHostContext)
        requireView().findViewById<LQRRecyclerView>(R.id.rvCategory).adapter =
            mCategoryAdapter
        // The fixed entries are shown before the server list arrives; initData calls
        // addExistCategory again after setData.
        addExistCategory()

        mCommodityAdapter = CommodityAdapter(mHostContext)
        requireView().findViewById<LQRRecyclerView>(R.id.rvCommodity).addItemDecoration(
            CommonGridItemDecoration(UIUtils.dip2Px(7), UIUtils.getColor(R.color.common_bg_content))
        )
        requireView().findViewById<LQRRecyclerView>(R.id.rvCommodity).adapter = mCommodityAdapter
    }

    /**
     * Three inserts at indexes 0, 1 and 2 and one append keep the order fixed. For example, a
     * server list [A, B] becomes [推荐, 新品, 特惠, A, B, 仓库].
     */
    private fun addExistCategory() {
        // 添加固定的推荐、新品、特惠、仓库分类
        mCategoryAdapter.addItem(0, CommodityItemCategory(recommendItemId, "推荐"))
        mCategoryAdapter.addItem(1, CommodityItemCategory(latestItemId, "新品"))
        mCategoryAdapter.addItem(2, CommodityItemCategory(specialItemId, "特惠"))
        mCategoryAdapter.addLastItem(CommodityItemCategory(storeItemId, "仓库"))
    }

    override fun initListener() {

        mCategoryAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(holder: LQRViewHolder?, parent: ViewGroup?, itemView: View?, position: Int) {
                setToolBarTitle("商店")
                // The position indexes straight into the adapter data. chooseItem is set first,
                // and notifyDataSetChanged at the end of the handler redraws every row so the
                // highlight moves.
                mCategoryAdapter.data[position].let { item ->
                    mCategoryAdapter.chooseItem = position
                    // A null id falls back to -1000, the same value as invalidItemId.
                    chooseItemId = item.id ?: -1000
                    when (item.id) {
                        recommendItemId -> {
                            // The three promoted categories share one endpoint and differ only by
                            // the type code 1, 2 or 3.
                            requestCommodities("1")
                        }
                        latestItemId -> {
                            requestCommodities("2")
                        }
                        specialItemId -> {
                            requestCommodities("3")
                        }
                        storeItemId -> {
                            // Overrides the 商店 title set at the top of the handler, so the
                            // warehouse is the only category with its own title.
                            setToolBarTitle("仓库")
                            requestMyStoreCommodities()
                        }
                        else -> {
                            // A null id gives an empty string, which requestCategoryCommodities
                            // rejects, so the commodity list keeps its previous contents.
                            val categoryId = item.id?.toString() ?: ""
                            requestCategoryCommodities(categoryId)
                        }
                    }
                }
                mCategoryAdapter.notifyDataSetChanged()
            }
        })

        mCommodityAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(holder: LQRViewHolder?, parent: ViewGroup?, itemView: View?, position: Int) {
                val item =
                    mCommodityAdapter.data[position]
                // Items without an id do not open. userHouse is true only while the warehouse
                // category is selected.
                item.id?.toString()?.let { id ->
                    this@IspShoppingFragment.openActivity(
                        Intent(mHostContext, IspCommodityDetailInfoActivity::class.java)
                            .putExtra("id", id)
                            .putExtra("userHouse", chooseItemId == storeItemId)
                    )
                }
            }
        })
    }

    override fun initData() {
        IspService.ispServiceAPI.issueGetAllItemCategories()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseListData<CommodityItemCategory>>() {
                // On success the selection resets to row 0. After addExistCategory runs, row 0 is
                // 推荐, which matches chooseItemId and the type 1 request below.
                override fun success(apiResponse: APIResponseListData<CommodityItemCategory>) {
                    mCategoryAdapter.chooseItem = 0
                    chooseItemId = recommendItemId
                    setToolBarTitle("商店")
                    mCategoryAdapter.setData(apiResponse.data)
                    addExistCategory()

                    //默认请求推荐商品数据
                    requestCommodities("1")
                }
            })
    }

    /**
     * Event bus handler that reloads the warehouse only while it is the visible category, so a
     * refresh never replaces another category's list.
     */
    @Subscribe
    fun REFRESH_MY_STORE_LIST(event: IspEvent.REFRESH_MY_STORE_LIST) {
        if (chooseItemId == storeItemId) {
            requestMyStoreCommodities()
        }
    }

    private fun requestCommodities(type: String) {
        IspService.ispServiceAPI.issueGetLatestRecommendCommodity(type)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<CommodityItem>>() {
                override fun success(apiResponse: APIPageableResponseListData<CommodityItem>) {
                    // After the data is replaced, the list scrolls back to the first item so a new
                    // category does not open mid-scroll.
                    mCommodityAdapter.setData(apiResponse.pageableData)
                    requireView().findViewById<LQRRecyclerView>(R.id.rvCommodity).apply {
                        smoothMoveToPosition(0)
                    }
                }
            })
    }

    private fun requestCategoryCommodities(categoryId: String) {
        // Guards against the empty id produced by the click handler when a category has no id.
        if (categoryId.isEmpty()) return

        IspService.ispServiceAPI.issueGetCommodityForCategory(categoryId)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseListData<CommodityItem>>() {
                override fun success(apiResponse: APIResponseListData<CommodityItem>) {
                    mCommodityAdapter.setData(apiResponse.data)
                    requireView().findViewById<LQRRecyclerView>(R.id.rvCommodity).apply {
                        smoothMoveToPosition(0)
                    }
                }
            })
    }

    private fun requestMyStoreCommodities() {
        IspService.ispServiceAPI.issueGetMyStoreList()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<MyStoreItem>>() {
                // Each warehouse entry is mapped to a CommodityItem carrying the product's id,
                // name and image plus the entry's expire_time, so CommodityAdapter can show the
                // expiry badge. Entries without a product still produce a row with null fields.
                override fun success(apiResponse: APIPageableResponseListData<MyStoreItem>) {
                    val storeItems = apiResponse.pageableData
                    if (storeItems != null) {
                        val rawData = mutableListOf<CommodityItem>()
                        storeItems.forEach { item ->
                            val expireTime = item.expire_time
                            val product = item.product
                            val commodityItem =
                                CommodityItem(product?.id, product?.name, product?.image, expireTime)
                            rawData.add(commodityItem)
                        }
                        mCommodityAdapter.setData(rawData)
                        requireView().findViewById<LQRRecyclerView>(R.id.rvCommodity).apply {
                            smoothMoveToPosition(0)
                        }
                    } else {
                        // A null page clears the list instead of leaving the previous category's
                        // commodities on screen.
                        mCommodityAdapter.clearData()
                    }
                }
            })
    }

    /**
     * Left empty, so the fragment uses no component injection.
     */
    override fun setupFragmentComponent(appComponent: AppComponent) {
    }

    inner class CategoryAdapter(context: Context) : LQRAdapterForRecyclerView<CommodityItemCategory>
        (context, mutableListOf<CommodityItemCategory>(), R.layout.isp_rv_item_category) {
        /**
         * Stores a row position, not a category id. It defaults to 0, the first row.
         */
        var chooseItem: Int = 0

        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: CommodityItemCategory,
            position: Int
        ) {
            val root: View = helper.getView<View>(R.id.categoryRootView)
            val tvCategory = helper.getView<TextView>(R.id.tv_category)
            tvCategory.text = item.name ?: ""
            // Only the row at chooseItem gets the content background and orange text; every other
            // row is reset to white, because rows are reused.
            if (position == chooseItem) {
                root.setBackgroundColor(UIUtils.getColor(R.color.common_bg_content))
                tvCategory.setTextColor(UIUtils.getColor(R.color.common_orange))
            } else {
                root.setBackgroundColor(UIUtils.getColor(R.color.common_white_full))
                tvCategory.setTextColor(UIUtils.getColor(R.color.common_text_primary_dark))
            }
        }
    }

    inner class CommodityAdapter(context: Context) : LQRAdapterForRecyclerView<CommodityItem>
        (context, mutableListOf<CommodityItem>(), R.layout.isp_rv_item_commodity) {
        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: CommodityItem,
            position: Int
        ) {
            // Rows are recycled, so every branch below sets visibility, background, color and icon
            // explicitly rather than relying on an earlier bind.
            val ivCommodityPic = helper.getView<ImageView>(R.id.iv_commodity_pic)
            val tvCommodity = helper.getView<TextView>(R.id.tv_commodity)

            //加载商品图片
            Glide.with(helper.getContext())
                .load(item.image)
                .placeholder(R.drawable.common_circle_image_loading)
                .into(ivCommodityPic)

            //商品标题
            tvCommodity.text = item.name ?: ""

            // 商品的过期时间
            if (!TextUtils.isEmpty(item.expire_time)) {
                helper.setViewVisibility(R.id.tvExpireTime, View.VISIBLE)
                val tvExpireTime = helper.getView<TextView>(R.id.tvExpireTime)
                // 永久 gets its own background and primary text color, and the left icon is removed
                // by passing null with size 0.
                if ("永久" == item.expire_time) {
                    tvExpireTime.setBackgroundResource(R.drawable.isp_bg_commodity_expire_time_forever)
                    tvExpireTime.setTextColor(UIUtils.getColor(R.color.common_text_primary))
                    tvExpireTime.changeLeftDrawableIcon(helper.getContext(), null, 0)
                    tvExpireTime.text = "永久"
                } else {
                    // Any other non-empty expiry is shown as given, with the orange style and the
                    // expiry icon at size 12.
                    tvExpireTime.text = item.expire_time
                    tvExpireTime.setBackgroundResource(R.drawable.isp_bg_commodity_expire_time)
                    tvExpireTime.setTextColor(UIUtils.getColor(R.color.common_orange))
                    tvExpireTime.changeLeftDrawableIcon(
                        helper.getContext(),
                        R.drawable.isp_ic_commodity_expire_time,
                        12
                    )
                }
            } else {
                // Items with no expire_time, such as those from the promoted and server
                // categories, hide the badge entirely.
                helper.setViewVisibility(R.id.tvExpireTime, View.GONE)
            }
        }

    }
}
