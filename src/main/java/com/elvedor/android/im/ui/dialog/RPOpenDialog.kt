/*
 * Shows a centered dialog with a sender's avatar, nickname, greeting text, a skin image and an
 * optional open button, plus two follow-up actions. One instance is configured through the
 * setters, usually inside the lambda passed to generate, and create() then copies those values
 * into a new instance. Display values travel in the arguments Bundle, while the two callbacks are
 * copied as plain fields. The framework calls initView to bind views and clicks, and initData then
 * reads the Bundle to fill them.
 */
package com.elvedor.android.im.ui.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.BaseDialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.im.R
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.util.UIUtils

class RPOpenDialog : BaseDialogFragment() {

    private var senderNickname: String = ""
    private var senderAvatar: String = ""
    private var greetings: String = ""
    private var showOpenBtn: Boolean = true
    private var rpSkinImage: String = ""

    private var openRPCallback: (() -> Unit)? = null

    private var openRPRecordCallback: (() -> Unit)? = null

    private lateinit var ivDismiss: ImageView
    private lateinit var iv_user_avatar: ImageView
    private lateinit var tv_user_name: TextView
    private lateinit var tv_greetings: TextView
    private lateinit var iv_open_rp: ImageView
    private lateinit var tv_rp_record: TextView
    private lateinit var ivRPSkin: ImageView

    companion object {
        /**
         * 生成完整参数的RPOpenDialog
         */
        fun generate(body: RPOpenDialog.() -> RPOpenDialog): RPOpenDialog {
            // Whatever the lambda returns is handed back unchanged. A dialog only gets its
            // arguments if the lambda ends by returning the result of create().
            return RPOpenDialog().body()
        }
    }

    fun setOpenRPCallback(callback: (() -> Unit)? = null) {
        openRPCallback = callback
    }

    fun setOpenRPRecordCallback(callback: (() -> Unit)? = null) {
        openRPRecordCallback = callback
    }

    fun setRpSkinImage(image: String) {
        rpSkinImage = image
    }

    fun setSenderNickName(nickname: String) {
        senderNickname = nickname
    }

    fun setSenderAvatar(avatar: String) {
        senderAvatar = avatar
    }

    fun setGreetings(greettings: String) {
        greetings = greettings
    }

    fun showOpenRPButton(show: Boolean) {
        showOpenBtn = show
    }

    /**
     * The receiver only holds settings; a new instance is built and returned. Inside apply, names
     * qualified with this@RPOpenDialog read the holder, and unqualified names write to the new
     * instance.
     */
    fun create(): RPOpenDialog = RPOpenDialog().apply {
        val bundle = Bundle().apply {
            putString("senderNickname", this@RPOpenDialog.senderNickname)
            putString("senderAvatar", this@RPOpenDialog.senderAvatar)
            putString("greetings", this@RPOpenDialog.greetings)
            putBoolean("showOpenBtn", this@RPOpenDialog.showOpenBtn)
            putString("rpSkinImage", this@RPOpenDialog.rpSkinImage)
        }

        // initData dismisses any instance without arguments, so only dialogs returned by create()
        // display content.
        arguments = bundle

        openRPCallback = this@RPOpenDialog.openRPCallback
        openRPRecordCallback = this@RPOpenDialog.openRPRecordCallback
    }

    override fun getLayoutResId(): Int = R.layout.rp_dialog_red_packet

    override fun initView(dialogView: View) {
        ivDismiss = dialogView.findViewById(R.id.ivDismiss)
        iv_user_avatar = dialogView.findViewById(R.id.iv_user_avatar)
        tv_user_name = dialogView.findViewById(R.id.tv_user_name)
        tv_greetings = dialogView.findViewById(R.id.tv_greetings)
        iv_open_rp = dialogView.findViewById(R.id.iv_open_rp)
        tv_rp_record = dialogView.findViewById(R.id.tv_rp_record)
        ivRPSkin = dialogView.findViewById(R.id.ivRPSkin)

        onClick(ivDismiss) { dismiss() }
        // The dialog is dismissed before the callback runs, so the callback never sees it still on
        // screen.
        onClick(iv_open_rp) {
            dismiss()
            openRPCallback?.invoke()
        }
        onClick(tv_rp_record) {
            dismiss()
            openRPRecordCallback?.invoke()
        }

        // With cancel by back key and by outside touch both disabled, the dialog closes only
        // through ivDismiss or one of the two actions.
        dialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun initData() {
        // A dialog with no arguments is dismissed at once and no view is filled.
        val arguments = arguments ?: run {
            dismiss()
            return
        }

        setAnim(R.style.DialogScaleIn)

        // A missing key defaults to true, so the open button shows unless it was explicitly turned
        // off.
        if (arguments.getBoolean("showOpenBtn", true)) {
            iv_open_rp.visibility = View.VISIBLE
        } else {
            iv_open_rp.visibility = View.GONE
        }

        val senderAvatar = arguments.getString("senderAvatar", "")
        Glide.with(UIUtils.getContext())
                .load(senderAvatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(iv_user_avatar)

        val rpSkinImage = arguments.getString("rpSkinImage")
        // Both null and an empty string fall back to the bundled default skin.
        if (TextUtils.isEmpty(rpSkinImage)) {
            Glide.with(UIUtils.getContext())
                    .load(R.drawable.im_rp_dialog_default_skin)
                    .transform(CenterCrop())
                    .into(ivRPSkin)
        } else {
            Glide.with(UIUtils.getContext())
                    .load(rpSkinImage)
                    .transform(CenterCrop())
                    .into(ivRPSkin)
        }

        tv_user_name.text = arguments.getString("senderNickname", "")

        tv_greetings.text = arguments.getString("greetings", "")
    }

    override fun setLocation(gravity: Int) {
        // The gravity argument is ignored, so the dialog is always centered whatever a caller
        // passes.
        super.setLocation(Gravity.CENTER)
    }
}
