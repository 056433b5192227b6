/*
 * Runs the screen where a user builds a group red packet and hands it to payment. The user picks a
 * type (AVG, Lucky or Member), enters an amount and either a count or a set of chosen members, and
 * picks a skin. Two text watchers check each edit against the limits in the companion object and
 * refresh the total through calculateTotalRPMonty. sendRP validates with checkInputMoneyValid,
 * fills the shared redPacketInfo and opens payment. The OK result, handled in onActivityResult,
 * stores the skin id, posts a send event on the bus and finishes. chooseRPType, chooseMembers,
 * groupMembersCount and chooseIspRpSkinData are the state every step reads.
 */
package com.elvedor.android.im.ui.redpacket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.ApiRPSkinData
import com.elvedor.android.commonres.IspRpSkinData
import com.elvedor.android.commonres.app.service.CoreService
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.EditMoneyInputFilter
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.redpacket.RedPacketInfo
import com.elvedor.android.im.entity.IMGroupInfo
import com.elvedor.android.im.entity.IMGroupMember
import com.elvedor.android.im.event.IMBusEvent
import com.elvedor.android.im.widget.RedPacketType
import com.google.gson.reflect.TypeToken

import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

import kotlinx.android.synthetic.main.im_rp_activity_red_packet.*

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Registered under an ARouter path, so other modules open this screen by route and must supply the
 * "red_packet_info" extra.
 */
@Route(path = ARouterPathConstants.PATH_IM_RED_PACKET)
class IMRPRedPacketActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Shows avatars of the chosen members; its data is replaced from chooseMembers each time the
     * member picker returns.
     */
    private lateinit var mChooseMemberAdapter: IMChooseMemberAdapter
    /**
     * Holds the skin list built by syncUserBoughtRPSKins, with the locally made default skin
     * always put at the front.
     */
    private lateinit var rpSkinAdapter: RedPacketSkinAdapter
    /**
     * Drives the labels, visible rows, total and validation. Only the three type tabs change it,
     * and each clears both inputs first.
     */
    private var chooseRPType = RedPacketType.defaultRedPacketType()
    /**
     * Stays null until findPreChooseRPSkin matches the stored id or the user taps a skin. If it is
     * still null when payment succeeds, the default id is stored.
     */
    private var chooseIspRpSkinData : IspRpSkinData? = null
    /**
     * Upper bound on the packet count for AVG and Lucky. It starts from redPacketInfo and is then
     * overwritten by the server's member_count.
     */
    private var groupMembersCount = 0
    /**
     * The cast fails with an exception if the extra is missing or of another type. sendRP writes
     * into this same object, and the payment result reads it back.
     */
    private val redPacketInfo: RedPacketInfo by lazy {
        intent.getParcelableExtra<Parcelable>("red_packet_info") as RedPacketInfo
    }
    private val hx_group_id by lazy { redPacketInfo.toGroupId }
    /**
     * Replaced as a whole on each member-picker result. For Member type its size is the packet
     * count and the multiplier for the total.
     */
    private val chooseMembers = arrayListOf<IMGroupMember>()

    override fun getLayoutResourceId(): Int {
        return R.layout.im_rp_activity_red_packet
    }

    /**
     * Both adapters must be attached here, because initListener and the network callbacks use
     * rpSkinAdapter right away.
     */
    override fun initView() {
        mChooseMemberAdapter = IMChooseMemberAdapter(this)
        rvChooseMembers.adapter = mChooseMemberAdapter
        rpSkinAdapter = RedPacketSkinAdapter(this)
        rvRPSkins.adapter = rpSkinAdapter
        tvTypeNormal.setText(RedPacketType.AVG.redPacketTypeCNName())
        tvTypeLucky.setText(RedPacketType.Lucky.redPacketTypeCNName())
        tvTypeSpecial.setText(RedPacketType.Member.redPacketTypeCNName())
    }

    override fun initListener() {
        // Hides the keyboard on any touch of the scroll area. Returning false lets the scroll view
        // still scroll.
        rpScrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                KeyboardUtils.hideSoftInput(this@IMRPRedPacketActivity)
                return false
            }
        })

        // Stores the tapped skin and redraws every row, so each row's convert compares its id with
        // the new choice and updates the highlight.
        rpSkinAdapter.setOnItemClickListener { helper, viewGroup, view, i ->
            chooseIspRpSkinData = rpSkinAdapter.data[i]
            rpSkinAdapter.notifyDataSetChanged()
        }

        chooseMembersHoverView.onClick {
            // Passes the current user ids joined by the default ", " separator; a member without a
            // user gives an empty entry. The picker's answer arrives under CODE_CHOOSE_MEMBER.
            openActivityForResult(Intent(this, IMRPChooseMemberActivity::class.java)
                .putExtra("hx_group_id", hx_group_id)
                .putExtra("chooseMemberUserIds", chooseMembers.joinToString{ it.user?.user_id ?: "" }), CODE_CHOOSE_MEMBER)
        }

        tvTypeNormal.onClick {
            // Clearing fires both watchers with empty text while the old type is still set, which
            // shows a zero total. The warning is hidden afterwards, then changeTypeState redraws
            // for the new type.
            clearInputMoneyAndCount()
            hideWaringTips()
            chooseRPType = RedPacketType.AVG
            changeTypeState()
        }
        tvTypeLucky.onClick {
            clearInputMoneyAndCount()
            hideWaringTips()
            chooseRPType = RedPacketType.Lucky
            changeTypeState()
        }
        tvTypeSpecial.onClick {
            clearInputMoneyAndCount()
            hideWaringTips()
            chooseRPType = RedPacketType.Member
            changeTypeState()
        }

        //红包金额输入框输入过滤
        et_rp_money_amount.filters = arrayOf<InputFilter>(EditMoneyInputFilter(5 * 2 * 10000))
        // 监听输入框，根据输入金额计算总价并显示
        et_rp_money_amount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every amount edit and checks the projected total against maxRPMoneyLimit
            // (10000.0): amount × count for AVG, the amount alone for Lucky, amount × chosen
            // members for Member. For example, AVG 60 × 200 = 12000 shows the maximum warning.
            // Otherwise calculateTotalRPMonty applies the minimum and shows the total.
            override fun onTextChanged(rpMoney: CharSequence, start: Int, before: Int, count: Int) {
                if (rpMoney.isNotEmpty()) {
                    when (chooseRPType) {
                        RedPacketType.AVG -> {
                            val totalRPMoney = getInputRPMoney() * getInputRPCount()

                            if (totalRPMoney > maxRPMoneyLimit) {
                                showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
                            } else {
                                hideWaringTips()
                                calculateTotalRPMonty()
                            }
                        }
                        RedPacketType.Lucky -> {
                            val totalRPMoney = getInputRPMoney()

                            if (totalRPMoney > maxRPMoneyLimit) {
                                showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
                            } else {
                                hideWaringTips()
                                calculateTotalRPMonty()
                            }
                        }
                        RedPacketType.Member -> {
                            val totalRPMoney = getInputRPMoney() * getChooseMemberCountNoneZero()
                            if (totalRPMoney > maxRPMoneyLimit) {
                                showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
                            } else {
                                hideWaringTips()
                                calculateTotalRPMonty()
                            }
                        }
                    }
                } else {
                    // An emptied amount field shows a zero total whatever the type.
                    tvToalMoney.text = "￥0.00"
                }
            }

            override fun afterTextChanged(inputValue: Editable) {

            }
        })

        // 监听输入框，根据红包个数计算总价并显示
        et_rp_money_count.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Checks run in order: a count of 0, then a count above the group size for AVG or
            // Lucky, then a count above the chosen members for Member. The total is recomputed
            // only when all pass. For example, in a group of 8, Lucky with count 9 shows the
            // group-members warning.
            override fun onTextChanged(rpCount: CharSequence, start: Int, before: Int, count: Int) {
                if (rpCount.isNotEmpty()) {
                    if (getInputRPCount() == 0) {
                        showWaringTips(getString(R.string.imq_rp_count_at_least_one))
                    } else if ((chooseRPType == RedPacketType.AVG || chooseRPType == RedPacketType.Lucky) && getInputRPCount() > groupMembersCount)  {
                        showWaringTips(getString(R.string.imq_rp_count_cannot_greater_than_group_members))
                    } else if (chooseRPType == RedPacketType.Member && getInputRPCount() > getChooseMemberCountNoneZero()) {
                        showWaringTips(getString(R.string.imq_rp_count_cannot_greater_than_choose_members))
                    } else {
                        hideWaringTips()
                        calculateTotalRPMonty()
                    }
                } else {
                    // With an empty count, Lucky still shows its amount as the total, because that
                    // amount is the whole sum; AVG and Member show zero.
                    if (chooseRPType == RedPacketType.Lucky) {
                        tvToalMoney.text = String.format("￥%s", formatRedPacketAmount(getInputRPMoney()))
                    } else {
                        tvToalMoney.text = String.format("￥%s", formatRedPacketAmount(0.0))
                    }
                }
            }

            override fun afterTextChanged(seq: Editable) {

            }
        })

        btnSendRedPacket.onClick {
            sendRP()
        }
    }

    /**
     * Both requests start at once and update the UI independently when each answers.
     */
    override fun initData() {
        //已经购买过得皮肤
        syncUserBoughtRPSKins()
        // 群组总人数
        syncGroupMemberCount()
    }

    private fun syncUserBoughtRPSKins() {
        // The subscription is dropped on ON_DESTROY, so callbacks never touch views after the
        // activity is destroyed.
        CoreService.coreServiceAPI.issueGetBoughtRpSkins()
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(false))
                .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPRedPacketActivity, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<ApiRPSkinData>>() {
                    override fun success(apiResponse: APIPageableResponseListData<ApiRPSkinData>) {
                        if(apiResponse.isEmptyData) {
                            // Empty response: only the default skin is added to the still-empty
                            // list.
                            rpSkinAdapter.addFirstItem(generateDefaultRPSkin())
                        } else {
                            // Replaces the list with the response's products, dropping entries
                            // whose product is null, then puts the default skin first.
                            rpSkinAdapter.data = apiResponse.pageableData?.mapNotNull { it.product }
                            rpSkinAdapter.addFirstItem(generateDefaultRPSkin())
                        }

                        findPreChooseRPSkin()
                    }

                    // On failure the base class reports the error, and the default skin is still
                    // added so there is a choice to pick and restore.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)

                        rpSkinAdapter.addFirstItem(generateDefaultRPSkin())

                        findPreChooseRPSkin()
                    }
                })
    }

    private fun syncGroupMemberCount() {
        // Sets the count from the intent first, so the labels show a number before the request
        // returns. If the request fails, that value stays.
        groupMembersCount = redPacketInfo.groupMemberCount
        changeTypeState()

        IMService.imServiceAPI.issueGetGroupDetailInfo(hx_group_id)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(false))
                .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPRedPacketActivity, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<IMGroupInfo>>() {
                    override fun success(apiResponse: APIResponseData<IMGroupInfo>) {
                        apiResponse.data?.let {
                            // A null member_count becomes 0, and changeTypeState then redraws the
                            // member text with it.
                            groupMembersCount = it.member_count ?: 0
                            changeTypeState()
                        }
                    }
                })
    }

    /**
     * Restores the skin used last time. If nothing was saved, the default id (-1 as text) is used,
     * which matches the default skin. The loop does not stop early, so the last match wins. With
     * no match, the current choice stays as it is.
     */
    private fun findPreChooseRPSkin() {
        if(rpSkinAdapter.data.isEmpty()) return

        var lastChooseRPSkinId = Config.getString(CONFIG_LAST_RP_SKIN_ID, CONFIG_DEFAULT_RP_SKIN_ID.toString())

        for(skinData in rpSkinAdapter.data) {
            if(lastChooseRPSkinId == skinData.id?.toString()) {
                chooseIspRpSkinData = skinData
            }
        }
    }

    private fun generateDefaultRPSkin(): IspRpSkinData {
        // Id CONFIG_DEFAULT_RP_SKIN_ID with empty strings. The adapter and the payment branch
        // recognise it by that id alone.
        return IspRpSkinData(CONFIG_DEFAULT_RP_SKIN_ID, "", "", "", "")
    }

    /**
     * 计算总钱数
     */
    private fun calculateTotalRPMonty() {
        // Called after valid edits and after member picking. If a check fails, a warning is shown
        // and the total text keeps its previous value.
        when(chooseRPType) {
            RedPacketType.AVG -> {
                // A zero count leaves everything unchanged, so no total of 0 is shown for an
                // unfinished count.
                if (getInputRPCount() == 0) return
                // BigDecimal keeps the product exact: 0.1 × 3 gives 0.3 rather than the double
                // result 0.30000000000000004.
                val total = multiplyRedPacketAmount(getInputRPMoney(), getInputRPCount())
                // For AVG the input is already a per-packet amount, so the minimum is checked
                // against it as typed.
                val avgMoney = getInputRPMoney()
                when {
                    // The maximum is tested before the minimum, so a packet that breaks both shows
                    // only the maximum warning.
                    total > maxRPMoneyLimit -> showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
                    avgMoney < minRPMoneyLimit -> showWaringTips(getString(R.string.imq_input_money_limited_minimum, formatRedPacketAmount(minRPMoneyLimit)))
                    else -> {
                        hideWaringTips()
                        tvToalMoney.text = String.format("￥%s", formatRedPacketAmount(total))
                    }
                }
            }
            RedPacketType.Lucky -> {
                // Lucky gets no limit checks here; the amount watcher and checkInputMoneyValid
                // cover its maximum.
                tvToalMoney.text = String.format("￥%s", formatRedPacketAmount(getInputRPMoney()))
            }
            RedPacketType.Member -> {
                // Returns early when no members are chosen, because there is no count to multiply
                // by.
                if (getChooseMemberCountNoneZero() == 0) return
                val total = multiplyRedPacketAmount(getInputRPMoney(), getChooseMemberCountNoneZero())
                val avgMoney = getInputRPMoney()
                when {
                    total > maxRPMoneyLimit -> showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
                    avgMoney < minRPMoneyLimit -> showWaringTips(getString(R.string.imq_input_money_limited_minimum, formatRedPacketAmount(minRPMoneyLimit)))
                    else -> {
                        hideWaringTips()
                        tvToalMoney.text = String.format("￥%s", formatRedPacketAmount(total))
                    }

                }
            }
        }
    }

    /**
     * Empty or non-numeric text reads as 0.0 or 0, so callers see zero rather than an exception.
     */
    private fun getInputRPMoney() = et_rp_money_amount.text.toString().toDoubleOrNull() ?: 0.0
    private fun getInputRPCount() =  et_rp_money_count.text.toString().toIntOrNull() ?: 0
    /**
     * Returns the chosen member count, which is 0 when none are chosen; callers test for that.
     */
    private fun getChooseMemberCountNoneZero() = chooseMembers.size

    private fun multiplyRedPacketAmount(amountValue: Double, count: Int): Double {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 19.99 × 3 is exactly
        // 59.97 before being turned back into a Double.
        return BigDecimal.valueOf(amountValue).multiply(BigDecimal.valueOf(count.toLong())).toDouble()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled member picker or payment leaves all state as it was.
        if(resultCode != Activity.RESULT_OK) return

        when(requestCode) {
            CODE_CHOOSE_MEMBER -> {
                // Clearing first means the picker's list replaces the selection rather than adding
                // to it. A null parse result leaves it empty.
                chooseMembers.clear()

                val memberList = GsonUtils.fromJson<List<IMGroupMember>>(data?.getStringExtra("result") ?: "", object : TypeToken<List<IMGroupMember>>() {}.type)
                chooseMembers.addAll(memberList ?: emptyList())

                if(chooseMembers.isNotEmpty()) {
                    tv_choose_members.visibility = View.GONE
                    rvChooseMembers.visibility = View.VISIBLE
                } else {
                    tv_choose_members.visibility = View.VISIBLE
                    rvChooseMembers.visibility = View.GONE
                }

                mChooseMemberAdapter.data = chooseMembers
                // Shows the group size and the chosen count, then the total is recomputed with the
                // new multiplier.
                tvRPMembers.text = getString(R.string.imq_group_choose_few_person, groupMembersCount.toString(), getChooseMemberCountNoneZero().toString())

                calculateTotalRPMonty()
            }
            // Payment succeeded. The message data goes out in a new intent: the greeting, the "ID"
            // returned by payment, the receiver ids (comma-joined for Member by sendRP) and the
            // message type.
            CODE_RP_PAY -> {
                val intent = Intent()
                intent.putExtra("money_greeting", redPacketInfo.redPacketGreeting)
                intent.putExtra("ID", data?.getStringExtra("ID") ?: "")
                // 谁来接受红包金额
                intent.putExtra("money_receiver_id", redPacketInfo.toUserId)
                intent.putExtra("red_packet_type", chooseRPType.messageRedPacketType())

                // Saved so that findPreChooseRPSkin selects this skin the next time the screen
                // opens.
                Config.putString(CONFIG_LAST_RP_SKIN_ID, chooseIspRpSkinData?.id?.toString() ?: CONFIG_DEFAULT_RP_SKIN_ID.toString())

                // The default skin sends empty image strings. A null choice takes the else branch,
                // and its null-safe reads also give empty strings.
                if(chooseIspRpSkinData?.id == CONFIG_DEFAULT_RP_SKIN_ID) {
                    intent.putExtra("config_rp_skin_send_image", "")
                    intent.putExtra("config_rp_skin_excrete_image", "")
                    intent.putExtra("config_rp_skin_detail_image", "")
                } else {
                    intent.putExtra("config_rp_skin_send_image", chooseIspRpSkinData?.send_image ?: "")
                    intent.putExtra("config_rp_skin_excrete_image", chooseIspRpSkinData?.excrete_image ?: "")
                    intent.putExtra("config_rp_skin_detail_image", chooseIspRpSkinData?.detail_image ?: "")
                }

                // The result leaves through the bus event, not setResult, and the screen then
                // closes.
                BusProvider.getInstance().post(IMBusEvent.SEND_RED_PACKET_ACTION(intent))
                finish()
            }
        }
    }

    /**
     * 清除输入金额和红包个数
     */
    private fun clearInputMoneyAndCount() {
        // Each setText fires its field's text watcher.
        et_rp_money_amount.setText("")
        et_rp_money_count.setText("")
    }

    /**
     * Clears all three selected flags, then sets one. Member shows the choose-members row and
     * hides the count row, because its count comes from the chosen members. Also called when the
     * group size arrives, to refresh the member text.
     */
    private fun changeTypeState() {
        tvTypeNormal.isSelected = false
        tvTypeLucky.isSelected = false
        tvTypeSpecial.isSelected = false
        when (chooseRPType) {
            RedPacketType.AVG -> {
                tvTypeNormal.isSelected = true
                tvPacketMoney.text = "红包金额"

                rlChooseMembers.visibility = View.GONE
                rlRedCount.visibility = View.VISIBLE

                tvRPMembers.text = "本组织共" + groupMembersCount + "人"

            }
            RedPacketType.Lucky -> {
                tvTypeLucky.isSelected = true
                tvPacketMoney.text = "红包总金额"

                rlChooseMembers.visibility = View.GONE
                rlRedCount.visibility = View.VISIBLE

                tvRPMembers.text = "本组织共" + groupMembersCount + "人"
            }
            RedPacketType.Member -> {
                tvTypeSpecial.isSelected = true
                tvPacketMoney.text = "红包金额"

                rlChooseMembers.visibility = View.VISIBLE
                rlRedCount.visibility = View.GONE

                tvRPMembers.text = getString(R.string.imq_group_choose_few_person, groupMembersCount.toString(),  getChooseMemberCountNoneZero().toString())
            }
        }
    }

    /**
     * 检查输入金额是否合法
     *
     * @return boolean
     */
    private fun checkInputMoneyValid(): Boolean {
        // 金额不能为空
        if (TextUtils.isEmpty(et_rp_money_amount.text)) {
            // Returns true, meaning do not send, at the first failed check, after showing its
            // warning; false means every check passed. Order: empty amount, amount not above 0,
            // Member with no members, total above the maximum, count above the group size,
            // per-packet amount below the minimum.
            showWaringTips(getString(R.string.imq_input_money_amount))
            return true
        }
        //输入金额不能为零
        if (getInputRPMoney() <= 0) {
            showWaringTips(getString(R.string.imq_input_money_zero))
            return true
        }
        //专属红包 + 选择成员个数为0
        if (chooseRPType == RedPacketType.Member && chooseMembers.size == 0) {
            showWaringTips(getString(R.string.imq_choose_member_none))
            return true
        }
        // For Member the count is the chosen member count; for the other types it is the typed
        // count. The total is the amount itself for Lucky and amount × count otherwise, for
        // example AVG 5.00 × 3 = 15.00.
        val inputCount = if (chooseRPType == RedPacketType.Member) getChooseMemberCountNoneZero() else getInputRPCount()
        val totalMoney = if (chooseRPType == RedPacketType.Lucky) getInputRPMoney() else multiplyRedPacketAmount(getInputRPMoney(), inputCount)
        if (totalMoney > maxRPMoneyLimit) {
            showWaringTips(getString(R.string.imq_input_money_limited_maximum, formatRedPacketAmount(maxRPMoneyLimit)))
            return true
        }
        // An empty AVG or Lucky count reads as 0 and passes every check here; sendRP's zero-count
        // return stops it without a warning.
        if (chooseRPType != RedPacketType.Member && inputCount > groupMembersCount) {
            showWaringTips(getString(R.string.imq_rp_count_cannot_greater_than_group_members))
            return true
        }
        // The minimum applies to the per-packet amount for AVG and Member; Lucky's total is not
        // tested against it here.
        if (chooseRPType != RedPacketType.Lucky && getInputRPMoney() < minRPMoneyLimit) {
            showWaringTips(getString(R.string.imq_input_money_limited_minimum, formatRedPacketAmount(minRPMoneyLimit)))
            return true
        }
        return false
    }

    /**
     * 提示
     *
     * @param tipsContent
     */
    private fun showWaringTips(tipsContent: String) {
        // All warnings share one popup, so the latest message replaces any earlier one.
        pop_layout.visibility = View.VISIBLE
        tv_popup_msg.text = tipsContent
    }

    private fun hideWaringTips() {
        pop_layout.visibility = View.GONE
    }

    /**
     * 格式化金额，保留两位小数，向下取整
     * @param amountValue
     * @return
     */
    private fun formatRedPacketAmount(amountValue: Double): String {
        // FLOOR truncates, so 12.349 becomes "12.34" and 0.5 becomes "0.50". The pattern has no
        // grouping, and the decimal separator follows the default locale.
        val df = DecimalFormat("###########0.00")
        df.roundingMode = RoundingMode.FLOOR
        return df.format(amountValue)
    }

    /**
     * 发红包
     */
    private fun sendRP() {
        // Hides the keyboard, validates, works out the count, fills redPacketInfo and opens
        // payment, in that order.
        KeyboardUtils.hideSoftInput(this)

        // 获得红包问候语
        var rpGreeting = et_rp_greetings.text.toString().trim()
        // 获得输入金额
        val inputMoneyAmount = et_rp_money_amount.text.toString().trim()
        // 验证输入金额
        if (checkInputMoneyValid()) {
            return
        }

        // 红包个数
        val rpCount =
                when (chooseRPType) {
                    RedPacketType.AVG -> getInputRPCount()
                    RedPacketType.Lucky -> getInputRPCount()
                    RedPacketType.Member -> getChooseMemberCountNoneZero()
                }

        // The zero-count case gets no warning; sending simply does nothing.
        if (rpCount == 0) return

        // 如果不填写红包祝福语，默认取输入框的提示语。
        if (rpGreeting.isEmpty()) {
            // An empty greeting falls back to the field's hint text. Line breaks are removed
            // before it is stored.
            rpGreeting = et_rp_greetings.hint.toString().trim()
        }
        // 设置红包问候语
        redPacketInfo.redPacketGreeting = rpGreeting.replace("\n|\r".toRegex(), "")

        // 计算总红包金额
        var totalAmount = 0.0
        when (chooseRPType) {
            // The amount is read again from the field; validation has already shown that it parses
            // to a positive number.
            RedPacketType.AVG -> totalAmount = multiplyRedPacketAmount(inputMoneyAmount.toDouble(), rpCount)
            RedPacketType.Lucky -> totalAmount = inputMoneyAmount.toDouble()
            RedPacketType.Member -> {
                totalAmount = multiplyRedPacketAmount(inputMoneyAmount.toDouble(), rpCount)
                //设置红包 的 toUserId
                redPacketInfo.toUserId = chooseMembers.joinToString(",") { it.user?.user_id ?: "" }
                redPacketInfo.toNickName = chooseMembers.joinToString(",") { it.user?.nick_name ?: "" }
                redPacketInfo.toAvatarUrl = chooseMembers.joinToString(",") { it.user?.avatar ?: "" }
            }
        }

        // The message stores the total as a floored two-decimal string, while payment receives the
        // unrounded Double totalAmount.
        redPacketInfo.redPacketAmount = formatRedPacketAmount(totalAmount)
        redPacketInfo.redPacketType = chooseRPType.messageRedPacketType()
        // Payment then receives the recipient ids, count, API type, group id and total; its OK
        // answer arrives under CODE_RP_PAY.
        redPacketInfo.totalCount = rpCount

        //支付页面
        openActivityForResult(Intent(this@IMRPRedPacketActivity, IMRPPaymentActivity::class.java)
                .putExtra("rpMemberIds", redPacketInfo.toUserId)
                .putExtra("rpCount", rpCount)
                .putExtra("rpApiType", chooseRPType.messageRedPacketApiParam())
                .putExtra("hx_group_id", hx_group_id)
                .putExtra("app_pay_money", totalAmount), CODE_RP_PAY
        )
    }

    /**
     * Nothing is injected through AppComponent for this screen.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell member-picker results from payment
         * results.
         */
        const val CODE_CHOOSE_MEMBER = 100
        const val CODE_RP_PAY = 200

        //上次选择的红包皮肤的配置
        private const val CONFIG_LAST_RP_SKIN_ID = "config_last_rp_skin_id"
        /**
         * Marks the locally built default skin; the adapter and the payment branch compare ids
         * with it.
         */
        private const val CONFIG_DEFAULT_RP_SKIN_ID = -1

        /**
         * Evaluates to 10000.0. It caps amount × count for AVG and Member and the amount itself
         * for Lucky.
         */
        private const val maxRPMoneyLimit = 1.0 * 1 * 10000
        /**
         * Lowest allowed per-packet amount for AVG and Member.
         */
        private const val minRPMoneyLimit = 0.01
    }

    inner class IMChooseMemberAdapter(context: Context) : LQRAdapterForRecyclerView<IMGroupMember>(
            context, arrayListOf<IMGroupMember>(), R.layout.im_rv_item_rp_choose_members) {

        override fun convert(helper: LQRViewHolderForRecyclerView, item: IMGroupMember, position: Int) {
            // Loads each avatar cropped to a circle, with a placeholder shown while it loads.
            Glide.with(helper.context)
                    .load(item.user?.avatar)
                    .placeholder(R.drawable.common_circle_image_loading)
                    .transform(CenterCrop(), GlideCircleTransform())
                    .into(helper.getView(R.id.iv_user_avatar) as ImageView)
        }
    }

    inner class RedPacketSkinAdapter(context: Context) : LQRAdapterForRecyclerView<IspRpSkinData>(
            context, mutableListOf(), R.layout.im_rp_item_red_packet_skin) {

        override fun convert(helper: LQRViewHolderForRecyclerView, item: IspRpSkinData, position: Int) {
            // Real skins load their send_image and name; the default id shows the bundled cover
            // and a fixed label instead.
            if(item.id != CONFIG_DEFAULT_RP_SKIN_ID) {
                Glide.with(helper.context)
                        .load(item.send_image)
                        .into(helper.getView(R.id.ivRPSkin) as ImageView)

                helper.setText(R.id.tvRPName, item.name ?: "")
            } else {
                Glide.with(helper.context)
                        .load(R.drawable.im_red_packet_cover_default)
                        .into(helper.getView(R.id.ivRPSkin) as ImageView)

                helper.setText(R.id.tvRPName, "默认")
            }

            // A row is highlighted when its id equals the chosen skin's id; the skin click handler
            // redraws all rows so the highlight follows the choice.
            helper.getView<View>(R.id.rpRootView).isSelected = chooseIspRpSkinData?.id == item.id
        }
    }
}
