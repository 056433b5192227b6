/*
 * Shows the signed-in user's profile as a list of rows and lets each row be edited. Row text is
 * filled from the cached account info in AppAccount when data loads. Text rows open editor screens
 * whose results come back through onActivityResult, while the other rows hand off to listener
 * objects built around this activity. The avatar flow runs a permission check, a gallery pick and
 * a file upload, then an IM service update plus a server save whose observer refreshes the cache.
 * A province and city list is read in the background and kept in a field.
 */
package com.elvedor.android.usercenter.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.UploadFileUtil
import com.elvedor.android.commonres.UploadType
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.util.WechatImagePicker
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.imagepicker.WechatConfigrationBuilder
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.IncProvinceCityInfo
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import com.qingmei2.rximagepicker_extension.MimeType
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.FileUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StringUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.inc_activity_user_profile.*
import java.io.File

private const val REQUEST_MODIFY_NICKNAME = 10
private const val REQUEST_MODIFY_QQ = 11
private const val REQUEST_MODIFY_WECHAT = 12
private const val REQUEST_MODIFY_SIGNATURE = 13
private const val REQUEST_MODIFY_HOMETOWN = 17

class IncUserProfileActivity : BaseMVPActivity<IPresenter>() {
    /**
     * Null until the background load started in initData delivers on the main thread, so readers
     * must allow for null.
     */
    var incProvinceCityList: List<IncProvinceCityInfo>? = null
    /**
     * Built by WechatImagePickerFactory on first use, which is the first chooseUserAvatar call.
     */
    private val imagePicker: WechatImagePicker by lazy(WechatImagePickerFactory)

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_user_profile
    }

    override fun initView() {
        // The avatar tap goes through the permission check first; chooseUserAvatar runs only once
        // both camera and storage access are granted.
        crv_avatar.onClick(CameraPermissionClick(this))
    }

    override fun initListener() {
        // Each text row opens its editor with the current value under KEY_CONTENT (an empty string
        // when none is cached) and a request code that onActivityResult matches back to the same
        // row.
        row_nick_name.onClick {
            openActivityForResult(Intent(this@IncUserProfileActivity,
                IncModifyNicknameActivity::class.java)
                .putExtra(KEY_CONTENT, StringUtils.getNonNullString(AppAccount.incUserInfo?.userCardInfo?.nick_name)),
                    REQ_MODIFY_NICKNAME)
        }

        row_QQ.onClick {
            openActivityForResult(Intent(this@IncUserProfileActivity,
                IncModifyQQNumberActivity::class.java)
                    .putExtra(KEY_CONTENT, StringUtils.getNonNullString(AppAccount.incUserInfo?.userCardInfo?.qq)),
                    REQ_MODIFY_QQ)
        }

        row_Wechat.onClick {
            openActivityForResult(Intent(this@IncUserProfileActivity,
                IncModifyWechatNumberActivity::class.java)
                    .putExtra(KEY_CONTENT, StringUtils.getNonNullString(AppAccount.incUserInfo?.userCardInfo?.wechat)),
                    REQ_MODIFY_WECHAT)
        }

        row_signature.onClick {
            openActivityForResult(Intent(this@IncUserProfileActivity,
                IncModifySignatureActivity::class.java)
                .putExtra(KEY_CONTENT, StringUtils.getNonNullString(AppAccount.incUserInfo?.userCardInfo?.signature)),
                    REQ_MODIFY_SIGNATURE)
        }

        // These rows pass the activity itself to their listener objects, which are constructed
        // once here and reused for every tap.
        row_gender.onClick(GenderClickListener(this))

        row_height.onClick(HeightClickListener(this))

        row_weight.onClick(WeightClickListener(this))

        row_birthday.onClick(BirthdayClickListener(this))

        row_location.onClick(LocationClickListener(this))

        row_hometown.onClick(HometownPickerLauncher(this))

        row_education.onClick(EducationClickListener(this))

        row_career.onClick(CareerClickListener(this))

        row_monthly_salary.onClick(SalaryClickListener(this))
    }

    /**
     * Fills the rows synchronously from the cache first, then loads the province data off the main
     * thread: reading and parsing both run on the io scheduler, and only the assignment happens on
     * the main thread.
     */
    override fun initData() {
        updateUserInfoCard()
        Observable.fromCallable(ReadProvincesJsonCallable)
        .map(ParseProvincesFunction)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
        .subscribe(object: ApiObserver<List<IncProvinceCityInfo>>() {
            // Results arriving after ON_DESTROY are dropped by the lifecycle binding, so the field
            // is not written for a destroyed activity.
            override fun success(apiResponse: List<IncProvinceCityInfo>) {
                incProvinceCityList = apiResponse
            }
        })
    }

    /**
     * Does nothing if either the account info or its card is missing, which leaves every row with
     * its layout default.
     */
    private fun updateUserInfoCard() {
        AppAccount.incUserInfo?.userCardInfo?.apply {
            // If the avatar URL is null or fails to load, the loading drawable is shown in its
            // place.
            Glide.with(this@IncUserProfileActivity).load(avatar)
                    .error(R.drawable.common_circle_image_loading)
                    .transform(CenterCrop(), GlideCircleTransform())
                    .into(iv_user_avatar)
            row_nick_name.updateItem(rightText = StringUtils.getNonNullString(nick_name))
            row_gender.updateItem(rightText = StringUtils.getNonNullString(sex))
            row_height.updateItem(rightText = StringUtils.getNonNullString(height))
            row_weight.updateItem(rightText = StringUtils.getNonNullString(weight))
            row_birthday.updateItem(rightText = StringUtils.getNonNullString(birthday))
            row_hometown.updateItem(rightText = StringUtils.getNonNullString(home))
            row_location.updateItem(rightText = StringUtils.getNonNullString(location))
            row_education.updateItem(rightText = StringUtils.getNonNullString(education))
            row_career.updateItem(rightText = StringUtils.getNonNullString(profession))
            row_monthly_salary.updateItem(rightText = StringUtils.getNonNullString(salary))
            // An empty or null QQ shows a centered hint instead of a value, while a filled one is
            // right-aligned; both branches set the alignment explicitly.
            if (TextUtils.isEmpty(qq)) {
                row_QQ.updateItem(rightText = "您的QQ只有双方相互喜欢后才会被看见")
                row_QQ.updateRightItemTextGravity(Gravity.CENTER)
            } else {
                row_QQ.updateItem(rightText = qq ?: "")
                row_QQ.updateRightItemTextGravity(Gravity.RIGHT)
            }
            // Same rule as the QQ row, applied to the WeChat row.
            if (TextUtils.isEmpty(wechat)) {
                row_Wechat.updateItem(rightText = "您的微信只有双方相互喜欢后才会被看见")
                row_Wechat.updateRightItemTextGravity(Gravity.CENTER)
            } else {
                row_Wechat.updateItem(rightText = wechat ?: "")
                row_Wechat.updateRightItemTextGravity(Gravity.RIGHT)
            }
            row_signature.updateItem(rightText = StringUtils.getNonNullString(signature))
        }
    }

    /**
     * Opens the gallery limited to JPEG and PNG images, with a single selection, camera capture
     * allowed and a four-column grid.
     */
    fun chooseUserAvatar() {
        imagePicker.openGallery(this,
            WechatConfigrationBuilder(
                mimeType = setOf(MimeType.JPEG, MimeType.PNG),
                isSelectVideo = false)
                    .showSingleMediaType(true)
                    .maxSelectable(1)
                    .capture(true)
                    .spanCount(4)
                    .countable(false)
                    .build() as ICustomPickerConfiguration
        )
        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
        .subscribe({
            // Each emitted pick is uploaded; picker errors go to ChooseUserAvatarErrorConsumer
            // instead.
            uploadImageAndSetAvatar(it.uri)
        }, ChooseUserAvatarErrorConsumer)
    }

    /**
     * If the Uri cannot be resolved to a file path, the method returns without showing the loading
     * indicator or uploading anything.
     */
    private fun uploadImageAndSetAvatar(fileUri: Uri) {
        FileUtils.getPath(this, fileUri)?.let { realFilePath ->
            UIHelper.showLoading(this)
            UploadFileUtil.doUploadFile(this, File(realFilePath), UploadType.AVATAR) { resultUpload ->
                UIHelper.hideLoading()
                // The indicator is hidden on every callback. A null result stops there, while a
                // URL is passed to saveUserAvatar, which shows the indicator again, and the URL is
                // drawn right away without waiting for the server to confirm.
                resultUpload?.let {
                    saveUserAvatar(it)
                    Glide.with(this@IncUserProfileActivity).load(it)
                            .transform(CenterCrop(), GlideCircleTransform())
                            .into(iv_user_avatar)
                }
            }
        }
    }

    /**
     * Updates the IM side and the server independently: the IM call neither waits for nor depends
     * on the server request.
     */
    private fun saveUserAvatar(avatarUrl: String) {
        // Skipped when no IM user is cached. If the routed service is not an IMServiceAIDL, the
        // as? cast yields null and the IM update is skipped silently.
        AppAccount.incUserInfo?.hxUserInfo?.hx_user?.run {
            val serviceIMPL = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
            (serviceIMPL as? IMServiceAIDL)?.updateIMUserAvatar(this, avatarUrl)
        }
        // Because subscribeOn(main) sits below doOnSubscribe, showLoading runs on the main thread.
        // AvatarSaveObserver hides the indicator on success or error and updates the cached
        // avatar.
        IncService.incServiceAPI
        .issueModifyUserInfo(APIDataHelper.generateRequestBody(mapOf("avatar" to avatarUrl)))
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe {
            UIHelper.showLoading(this)
        }
        .subscribeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
        .subscribe(AvatarSaveObserver(avatarUrl))
    }

    /**
     * Sends the given key-value map as a profile update. Completion is only ever invoked with
     * true, and not at all when the observer reports failure, so callers never learn of a failure
     * through it.
     */
    fun doModifyUserInfo(params: Map<String, String>, completion: (Boolean)->(Unit)) {
        IncService.incServiceAPI
        .issueModifyUserInfo(APIDataHelper.generateRequestBody(params))
        .compose(RxSchedulers.networkRequest())
        .compose(GlobalErrorProcessor.processGlobalError(true))
        .doOnSubscribe {
            UIHelper.showLoading(this)
        }
        .subscribeOn(AndroidSchedulers.mainThread())
        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
        .subscribe(ModifyUserInfoObserver { succeeded -> if (succeeded) completion(true) })
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    /**
     * Only RESULT_OK updates a row, using the KEY_RESULT extra; a cancelled editor leaves the row
     * unchanged. This method touches only the row text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_MODIFY_NICKNAME -> { if (resultCode == Activity.RESULT_OK) row_nick_name.updateItem(rightText = data?.getStringExtra(
                    KEY_RESULT)) }
            REQ_MODIFY_QQ -> { if (resultCode == Activity.RESULT_OK) row_QQ.updateItem(rightText = data?.getStringExtra(
                    KEY_RESULT)) }
            REQ_MODIFY_WECHAT -> { if (resultCode == Activity.RESULT_OK) row_Wechat.updateItem(rightText = data?.getStringExtra(
                    KEY_RESULT)) }
            REQ_MODIFY_SIGNATURE -> { if (resultCode == Activity.RESULT_OK) row_signature.updateItem(rightText = data?.getStringExtra(
                    KEY_RESULT)) }
        }
    }

    /**
     * The request codes must stay distinct, since onActivityResult tells the editors apart only by
     * these numbers.
     */
    companion object {
        private const val KEY_CONTENT = "content"
        private const val KEY_RESULT = "result"
        private const val REQ_MODIFY_NICKNAME = 10
        private const val REQ_MODIFY_QQ = 11
        private const val REQ_MODIFY_WECHAT = 12
        private const val REQ_MODIFY_SIGNATURE = 13
    }
}
