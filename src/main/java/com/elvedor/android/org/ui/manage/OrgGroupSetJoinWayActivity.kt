/*
 * Lets a group manager view and change how members join a group, with the group id taken from the
 * launching intent's "hx_group_id" extra. On start, initData fetches the current settings and
 * turns the server flags into a list of OrgJoinWay values. choosePreferJoinWay then ticks the
 * matching checkboxes, and the checkbox listeners keep the choices consistent. The user's edits go
 * into the cipher and money fields and into QuestionAdapter, which records the typed question text
 * in inputQuestionsArray. When the toolbar's right text is tapped, setGroupJoinWay validates the
 * form, rebuilds chooseJoinWays from the checkboxes, posts the result and returns a summary tip to
 * the caller.
 */
package com.elvedor.android.org.ui.manage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.commonsdk.util.EditMoneyInputFilter
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgJoinWay
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgLookGroupJoinWayEntity
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_set_join_way.*

class OrgGroupSetJoinWayActivity : BaseMVPActivity<IPresenter>() {
    // Falls back to an empty string when the extra is missing, so the lookup and the save request
    // are still sent with an empty id.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    private lateinit var questionAdapter: QuestionAdapter
    // Holds the typed text of each question row, keyed by row index. An entry takes precedence
    // over the adapter's data item for the same row. Removing a row shifts the higher keys down so
    // they stay aligned with the rows.
    val inputQuestionsArray: MutableMap<Int, String> = mutableMapOf()
    // Builds one string per adapter row, preferring the edited text. For example, data ["a", ""]
    // with map {1: "b"} gives ["a", "b"].
    private fun getInputQuestions() = questionAdapter.data.indices.map { inputQuestionsArray[it] ?: questionAdapter.data[it] }

    // Used only when the lookup fails or returns no data, so the form starts with "need verify"
    // ticked.
    private val defaultOrgJoinWay = OrgJoinWay.Verify(true)
    // After the lookup it holds only the enabled ways. After a save it is rebuilt with all five
    // ways, each carrying its own enabled flag.
    private val chooseJoinWays = mutableListOf<OrgJoinWay>()
    // A copy of the validated questions, taken in setGroupJoinWay just before they are sent.
    private val joinQuestions = mutableListOf<String>()
    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_set_join_way

    override fun initView() {
        // Tapping the toolbar's right text is the only path that validates and submits the form.
        getSmartToolBar()?.setRightTextClickListener {
                setGroupJoinWay()
        }
        questionAdapter = QuestionAdapter(this)
        rvExtraQuestion.apply {
            adapter = questionAdapter
            setNestedScrollingEnabled(false)
            setHasFixedSize(false)
            setFocusable(false)
        }
        // Every edit of the join fee passes through this filter.
        etJoinMoney.filters = arrayOf<InputFilter>(EditMoneyInputFilter(100000000))
    }

    override fun initListener() {
        // Direct join and verify each exclude every other way. Question, cipher and money exclude
        // only those two and can be combined with each other. Unticking a box fires its listener,
        // so ticking "directly" also clears the questions, cipher and fee the user entered.
        cb_join_directly.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                cb_need_verify.isChecked = false
                cb_need_question.isChecked = false
                cb_need_cipher.isChecked = false
                cb_need_money.isChecked = false
            }
        }
        cb_need_verify.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                cb_join_directly.isChecked = false
                cb_need_question.isChecked = false
                cb_need_cipher.isChecked = false
                cb_need_money.isChecked = false
            }
        }
        cb_need_question.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                cb_join_directly.isChecked = false
                cb_need_verify.isChecked = false
                rvExtraQuestion.visibility = View.VISIBLE
                // Ticking starts the list with one blank row. choosePreferJoinWay replaces it with
                // the loaded questions right after ticking.
                questionAdapter.setData(listOf(""))
            } else {
                // Dropping the rows and their recorded text together keeps inputQuestionsArray
                // keys aligned with the rows.
                questionAdapter.clearData()
                inputQuestionsArray.clear()
                rvExtraQuestion.visibility = View.GONE
            }
        }
        cb_need_cipher.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                cb_join_directly.isChecked = false
                cb_need_verify.isChecked = false
                ll_extra_code.visibility = View.VISIBLE
            } else {
                ll_extra_code.visibility = View.GONE
                etCipherCode.setText("")
            }

        }
        cb_need_money.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                cb_join_directly.isChecked = false
                cb_need_verify.isChecked = false
                ll_extra_pay.visibility = View.VISIBLE

            } else {
                ll_extra_pay.visibility = View.GONE
                etJoinMoney.setText("")
            }
        }
    }

    override fun initData() {
        lookupOrgJoinWay(hx_group_id)
    }

    private fun lookupOrgJoinWay (hx_group_id: String) {
        // subscribeOn the main thread makes doOnSubscribe show the loading dialog on the UI
        // thread. The subscription is bound to ON_DESTROY.
        OrgService.orgServiceAPI
            .issueLookGroupJoinWay(hx_group_id)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<OrgLookGroupJoinWayEntity>>() {
                override fun success(apiResponse: APIResponseData<OrgLookGroupJoinWayEntity>) {
                    UIHelper.hideLoading()
                    chooseJoinWays.clear()

                    apiResponse.data?.let {
                        // Combinations are tested first, and verify wins over any single way. For
                        // example, flags question=1, cipher=1, verify=1 load question plus cipher,
                        // with verify ignored. Flags verify=1 and money=1 load only verify. If no
                        // flag matches, the list stays empty and no box gets ticked.
                        if (it.is_question == 1 && it.is_cipher == 1 && it.is_money == 1) {
                            // 问题，密语加钱
                            chooseJoinWays.add(OrgJoinWay.Question(true, it.question ?: listOf()))
                            chooseJoinWays.add(OrgJoinWay.Cipher(true, it.cipher ?: ""))
                            chooseJoinWays.add(OrgJoinWay.Money(true, it.money ?: ""))
                        } else if (it.is_question == 1 && it.is_cipher == 1 ) {
                            // 问题，密语
                            chooseJoinWays.add(OrgJoinWay.Question(true, it.question ?: listOf()))
                            chooseJoinWays.add(OrgJoinWay.Cipher(true, it.cipher ?: ""))
                        }else if (it.is_question == 1 && it.is_money == 1) {
                            // 问题，加钱
                            chooseJoinWays.add(OrgJoinWay.Question(true, it.question ?: listOf()))
                            chooseJoinWays.add(OrgJoinWay.Money(true, it.money ?: ""))
                        } else if (it.is_cipher == 1 && it.is_money == 1)  {
                            // 密语加钱
                            chooseJoinWays.add(OrgJoinWay.Cipher(true, it.cipher ?: ""))
                            chooseJoinWays.add(OrgJoinWay.Money(true, it.money ?: ""))
                        } else if (it.is_verify == 1) {
                            chooseJoinWays.add(OrgJoinWay.Verify(true))
                        } else if (it.is_question == 1) {
                            chooseJoinWays.add(OrgJoinWay.Question(true, it.question ?: listOf()))
                        } else if (it.is_cipher == 1) {
                            chooseJoinWays.add(OrgJoinWay.Cipher(true, it.cipher ?: ""))
                        } else if (it.is_money == 1) {
                            chooseJoinWays.add(OrgJoinWay.Money(true, it.money ?: ""))
                        } else if (it.is_check == 1) {
                            chooseJoinWays.add(OrgJoinWay.Directly(true))
                        }

                        choosePreferJoinWay()

                    } ?: handleJoinWayError()
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                    handleJoinWayError()
                }
            })
    }

    // Setting isChecked fires the checkbox listeners, which also untick conflicting boxes. The
    // question data is set after ticking so that it replaces the blank row the listener inserts.
    // An empty question list leaves no rows.
    private fun choosePreferJoinWay() {
        chooseJoinWays.forEach {
            when (it) {
                is OrgJoinWay.Directly -> {
                    cb_join_directly.isChecked = true
                }
                is OrgJoinWay.Question -> {
                    cb_need_question.isChecked = true
                    questionAdapter.setData(it.question)
                }
                is OrgJoinWay.Verify -> {
                    cb_need_verify.isChecked = true
                }
                is OrgJoinWay.Cipher -> {
                    cb_need_cipher.isChecked = true
                    etCipherCode.setText(it.cipher)
                }
                is OrgJoinWay.Money -> {
                    cb_need_money.isChecked = true
                    etJoinMoney.setText(it.money)
                }
            }
        }
    }

    // Replaces whatever was loaded with the single default way and shows it.
    private fun handleJoinWayError() {
        chooseJoinWays.clear()
        chooseJoinWays.add(defaultOrgJoinWay)
        choosePreferJoinWay()
    }

    // Checks run in order, and the first failing one shows a toast and stops the save without
    // sending a request.
    private fun setGroupJoinWay() {
       cb_join_directly.let {
           cb_need_verify.let {
               cb_need_question.let {
                   cb_need_cipher.let {
                       cb_need_money.let {
                           if (!cb_join_directly.isChecked && !cb_need_verify.isChecked && !cb_need_question.isChecked &&
                               !cb_need_cipher.isChecked && !cb_need_money.isChecked) {
                               ToastHelper.toastMessage("请选择加入方式")
                               return
                           }
                       }
                   }
               }
           }
       }

        if(cb_need_money.isChecked) {
            etJoinMoney.let {
                // Text that is empty or not a number counts as 0.0 and is rejected.
                if((etJoinMoney.text.toString().toDoubleOrNull() ?: 0.0) < 0.5) {
                    // money input must be a number of at least 0.5
                    ToastHelper.toastMessage("请输入>0.5的数字")
                    return
                }
            }
        }

        if(cb_need_question.isChecked) {
            // This catches a question list that loaded empty, since choosePreferJoinWay can leave
            // zero rows.
            if(questionAdapter.data.size < 1) {
                ToastHelper.toastMessage("请至少设置一个问题")
                return
            }
            val inputQuestions = getInputQuestions()
            // Rows the user never typed into fall back to their loaded or blank text, so an
            // untouched blank row fails here.
            val hasEmptyQuestion = inputQuestions.any { it.isEmpty() }
            if(hasEmptyQuestion) {
                ToastHelper.toastMessage("问题内容不能留空")
                return
            }
            joinQuestions.clear()
            joinQuestions.addAll(inputQuestions)
        }

        if(cb_need_cipher.isChecked) {
            etCipherCode.let {
                if(etCipherCode.text.isNullOrEmpty()) {
                    ToastHelper.toastMessage("请设置组织暗号")
                    return
                }
            }
        }

        // Each later match overwrites the tip, so the last enabled way wins. Any pair among
        // question, cipher and money replaces the tip with the multi-way message below.
        var joinWayTips = ""
        chooseJoinWays.clear()
        if(cb_join_directly.isChecked) {
            joinWayTips = "无需审核，直接加入"
        }
        if(cb_need_verify.isChecked) {
            joinWayTips = "需要填写验证信息"
        }
        // All five ways are added whether or not they are enabled.
        chooseJoinWays.add(OrgJoinWay.Directly(cb_join_directly.isChecked))
        chooseJoinWays.add(OrgJoinWay.Verify(cb_need_verify.isChecked))

        if(cb_need_question.isChecked) {
            joinWayTips = "需要回答问题并由管理员审核"
            chooseJoinWays.add(OrgJoinWay.Question(true, joinQuestions))
        } else {
            chooseJoinWays.add(OrgJoinWay.Question(false, listOf()))
        }

        if(cb_need_cipher.isChecked) {
            joinWayTips = "需要填写正确的组织暗号"
            chooseJoinWays.add(OrgJoinWay.Cipher(true, etCipherCode.text.toString()))
        } else {
            chooseJoinWays.add(OrgJoinWay.Cipher(false, ""))
        }

        if(cb_need_money.isChecked) {
            joinWayTips = "付费加入组织"
            chooseJoinWays.add(OrgJoinWay.Money(true, etJoinMoney.text.toString()))
        } else {
            chooseJoinWays.add(OrgJoinWay.Money(false, ""))
        }

        if((cb_need_question.isChecked && (cb_need_cipher.isChecked)) ||
            (cb_need_question.isChecked && (cb_need_money.isChecked)) ||
            (cb_need_money.isChecked && cb_need_cipher.isChecked)) {
            joinWayTips = "已启用多种加入方式"
        }
        var result = mutableMapOf(
            "hx_group_id" to hx_group_id
        )
        // Each way's apiParameters are merged into one map. A later way overwrites any duplicate
        // key.
        chooseJoinWays.forEach {
            result.putAll(it.apiParameters())
        }
        KLog.d("iQmi_Log", result.toString())

        OrgService.orgServiceAPI
            .issueSetGroupJoinWay(APIDataHelper.generateRequestBody(result))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
            // The caller receives the summary tip under "result". On error the activity stays open
            // so the user can retry.
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("result", joinWayTips)
            })
                    finish()
                }
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }


    // The rows are the question strings. A blank string stands for a new, empty question.
    inner class QuestionAdapter(val context: Context): LQRAdapterForRecyclerView<String>(context, mutableListOf(), R.layout.org_rv_item_join_way_questions) {
        override fun convert(helper: LQRViewHolderForRecyclerView, item: String, position: Int) {
            helper.setText(R.id.tv_question_num, "问题 ${position + 1}")
            val actionMenu = helper.getView<ImageView>(R.id.ivActionMenu)
            val questionContent = helper.getView<EditText>(R.id.et_question_content)

            if(!TextUtils.isEmpty(item)) {
                // Seeds the map with the loaded question text, so getInputQuestions sees it even
                // if the row is never edited.
                inputQuestionsArray[position] = item
            }

            (questionContent.getTag(R.id.et_question_content) as? TextWatcher)?.let { questionContent.removeTextChangedListener(it) }
            // The previous watcher stored in the tag is removed first. Otherwise this setText on a
            // recycled view could write into another row's entry.
            questionContent.setText(APIDataHelper.getNonNullString(inputQuestionsArray[position], ""))
            val questionContentWatcher = object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // only record edits made by the user on the focused field
                    if (questionContent.hasFocus()) {
                        // Only edits made while the field has focus are recorded, so text set by
                        // binding is not stored as user input.
                        inputQuestionsArray[position] = questionContent.text.toString()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            }
            questionContent.setTag(R.id.et_question_content, questionContentWatcher)
            // The watcher is attached only while the field has focus and is detached when focus
            // leaves.
            if (questionContent.hasFocus()) {
                questionContent.addTextChangedListener(questionContentWatcher)
            }
            questionContent.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    questionContent.addTextChangedListener(questionContentWatcher)
                } else {
                    questionContent.removeTextChangedListener(questionContentWatcher)
                }

            }
            // The row at index MAX_ITEM - 1 has no add or remove action, so adding stops at
            // MAX_ITEM rows.
            if(position == MAX_ITEM - 1) {
                // last cannot add more or remove
                actionMenu.visibility = View.INVISIBLE
                actionMenu.setOnClickListener(null)
            } else {
                actionMenu.visibility = View.VISIBLE
                // The last row adds a blank row, and every other row removes itself.
                if(position == itemCount - 1) {

                    actionMenu.setImageResource(R.drawable.org_question_add)
                    actionMenu.onClick {
                        data.add("")
                        notifyDataSetChanged()
                    }
                } else {
                    actionMenu.setImageResource(R.drawable.org_question_clear)
                    actionMenu.onClick {
                        inputQuestionsArray.remove(position)
                        // Moves the recorded text down one index to follow the removed row. For
                        // example, {0: a, 1: b, 2: c} with row 1 removed becomes {0: a, 1: c}.
                        val shifted = inputQuestionsArray.filterKeys { it > position }
                        shifted.keys.forEach { inputQuestionsArray.remove(it) }
                        shifted.forEach { (key, value) -> inputQuestionsArray[key - 1] = value }
                        data.removeAt(position)
                        notifyDataSetChanged()
                    }
                }
            }
            // The word over the action image says what it does, and shows with it.
            helper.setText(R.id.tvActionMenu, if (position == itemCount - 1) "添加" else "删除").setViewVisibility(R.id.tvActionMenu, actionMenu.visibility)
        }
        /**
         * Caps the number of question rows that can be added with the add action.
         */
        val MAX_ITEM = 10
    }

    // This activity registers no dependencies.
    override fun setupActivityComponent(appComponent: AppComponent) {
    }

}
