/*
 * Shows the settings screen and acts on its rows. The three chat switches are loaded from `Config`
 * and written back each time they toggle. The cache row shows the combined size of the IM folder
 * and `Config` data, and can clear both once storage permission is granted and the user confirms.
 * The chat-window and chat-history rows only post bus events after confirmation. Logout clears the
 * IM service and the account, then opens sign-in as a fresh task.
 */
package com.elvedor.android.usercenter.ui.setting

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.ui.auth.IncSignInActivity
import com.elvedor.android.usercenter.views.UserCenterNormalRowView
import com.kyleduo.switchbutton.SwitchButton
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.FileUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import java.io.File
import android.content.Context

/*
*  设置页
*/
class IncSettingsActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_settings

    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {

        // Both notification switches default to on when the key is absent. The NoEvent variant
        // sets the state without firing a change listener, so loading a value does not write it
        // straight back.
        findViewById<SwitchButton>(R.id.switchChatSoundNotify)
                .setCheckedImmediatelyNoEvent(
                        Config.getBoolean("config_chat_sound_notify", true)
                )
        findViewById<SwitchButton>(R.id.switchChatVibrateNotify)
                .setCheckedImmediatelyNoEvent(
                        Config.getBoolean("config_chat_vibrate_notify", true)
                )
        // This switch is inverted against its key: checked means earpiece mode, so it is stored as
        // `config_chat_open_speaker = false`. With the default `true`, the switch starts
        // unchecked. Unlike the two switches above, this call is not the NoEvent variant.
        findViewById<SwitchButton>(R.id.switchChatMicMode)
                .setCheckedImmediately(
                        !Config.getBoolean("config_chat_open_speaker", true)
                )

        // The cache size is measured when the view is set up. It is measured again only after a
        // clear, not on every resume.
        setAppCacheFormat()
        //设置手机号
        findViewById<UserCenterNormalRowView>(R.id.rowMobileNumber).apply {
            // `getNonNullString` is used so that a missing user info or a null number still gives
            // the row a non-null label.
            updateItem(
                    rightText = StringUtils.getNonNullString(AppAccount.incUserInfo?.mobile_number)
            )
        }


    }

    override fun initListener() {

        // Logout is guarded by a dialog, and `doLogout` runs only from its confirm button.
        // Cancelling just closes the dialog.
        findViewById<TextView>(R.id.logoutNow).onClick {
            CommonActionsDialog.generate {
                setTitle("退出")
                setContent("确定退出APP吗？")
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    doLogout()
                }
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                create()
            }.show(supportFragmentManager, "")
        }

        //跳转手机号修改界面
        findViewById<UserCenterNormalRowView>(R.id.rowMobileNumber)
                .onClick {
                    openActivity(Intent(this, IncModifyMobileNumberActivity::class.java))
                }


        //跳转登录密码修改界面
        findViewById<UserCenterNormalRowView>(R.id.rowLoginPassword)
                .onClick {
                    openActivity(Intent(this, IncModifyLoginPasswordActivity::class.java))
                }


        //跳转交易密码修改界面
        findViewById<UserCenterNormalRowView>(R.id.rowPayPassword)
                .onClick {
                    openActivity(Intent(this, IncModifyPayPasswordActivity::class.java))
                }


        //设置聊天界面 通知铃声
        findViewById<SwitchButton>(R.id.switchChatSoundNotify)
                .setOnCheckedChangeListener { _, isChecked ->
                    Config.putBoolean("config_chat_sound_notify", isChecked)
                }
        //设置聊天界面 通知震动
        findViewById<SwitchButton>(R.id.switchChatVibrateNotify)
                .setOnCheckedChangeListener { _, isChecked ->
                    Config.putBoolean("config_chat_vibrate_notify", isChecked)
                }
        //听筒扬声器
        findViewById<SwitchButton>(R.id.switchChatMicMode)
                .setOnCheckedChangeListener { _, isChecked ->
                    Config.putBoolean("config_chat_open_speaker", !isChecked)
                }

        //清空缓存 的弹框
        findViewById<UserCenterNormalRowView>(R.id.rowClearCache)
                .onClick {

                    // The rationale text is empty. The confirm dialog appears only when `it` is
                    // true, so a denied permission leaves the row doing nothing.
                    requestSinglePermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            "", iPermissionResultCallBack = {
                        if (it) {
                            CommonActionsDialog.generate {
                                setContent("清空缓存数据不会删除聊天记录和聊天窗口，请问是否确定清空？")
                                setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                                setContentTextSize(18f)

                                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel), null)
                                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                                    //清空数据
                                    clearAppAllCache()
                                    // Called after `clearAppAllCache` so the row shows the size
                                    // left over, usually near zero, rather than the old figure.
                                    setAppCacheFormat()
                                }
                                create()
                            }.show(supportFragmentManager, "")
                        }
                    })
                }

        //清空聊天 设置弹框
        findViewById<UserCenterNormalRowView>(R.id.rowClearAllChatWindow)
                .onClick {
                    // Confirming here only posts `ClearAllChatWindowEvent`, and this screen
                    // removes nothing itself. Per the dialog text, local history is kept.
                    CommonActionsDialog.generate {
                        setContent("清空所有聊天窗口，但是不会清空本地聊天记录，请问是否确定清空？")
                        setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                        setContentTextSize(18f)

                        setCancelBtnLabel(UIUtils.getString(R.string.common_cancel), null)
                        setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                            //清空所有聊天窗口
                            BusProvider.getInstance().post(CommonBusEvent.ClearAllChatWindowEvent())
                        }
                        create()
                    }.show(supportFragmentManager, "")
                }
        //清除本地聊天记录
        findViewById<UserCenterNormalRowView>(R.id.rowClearAllChatHistory)
                .onClick {
                    // Uses a different event from the chat-window row, so windows and local
                    // history can be cleared independently of each other.
                    CommonActionsDialog.generate {
                        setContent("清空所有本地聊天记录，但是不会清空聊天窗口，请问是否确定清空？")
                        setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                        setContentTextSize(18f)

                        setCancelBtnLabel(UIUtils.getString(R.string.common_cancel), null)
                        setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                            //清除本地聊天记录
                            BusProvider.getInstance().post(CommonBusEvent.ClearAllChatLocalDataEvent())
                        }
                        create()
                    }.show(supportFragmentManager, "")
                }


    }

    override fun initData() {
    }

    /* 设置App缓存大小 */
    fun setAppCacheFormat() {
        // `formatFileSize` turns the byte total from `getAppFileAndCacheSize` into a readable
        // label for the cache row.
        findViewById<UserCenterNormalRowView>(R.id.rowClearCache)
                .updateItem(
                        rightText = FileUtils.formatFileSize(
                        this,
                        getAppFileAndCacheSize()
                )
                )

    }

    /* 获取app 本地文件和缓存文件的大小 */
    private fun getAppFileAndCacheSize(): Long {

        // The total is the recursive size of the IM folder plus whatever `Config` reports for app
        // data. For example, 3 MB of files plus 1 MB of config gives 4 MB.
        return FileUtils.getDirSize(getIMFilePath()) + Config.getAppDataSize()

    }

    private fun getIMFilePath(): File {
        // The result is `<storage root>/Android/data/<packageName>/`. For package `com.x`, that is
        // `<root>/Android/data/com.x/`.
        return File(getStorageDir(this), "/Android/data/" + applicationContext.packageName + "/")

    }

    /**
     * Falls back to the app's internal files directory when the external storage root does not
     * exist.
     */
    private fun getStorageDir(context: Context): File {
        var file = Environment.getExternalStorageDirectory()
        if (!file.exists()) {
            file = context.getFilesDir()
        }
        return file
    }

    /* 清空所有缓存 */
    fun clearAppAllCache() {
        //删除所有app 文件
        val appDataSize = getAppFileAndCacheSize()

        // The size is taken before anything is deleted, so the toast reports the amount about to
        // be removed. The toast is shown before the deletion runs.
        ToastHelper.toastMessage("已清空 ${FileUtils.formatFileSize(this, appDataSize)} 缓存")
        // Files are deleted before `Config.clearAppData`, and both feed `getAppFileAndCacheSize`.
        // The label refresh in the dialog callback therefore runs after both steps.
        FileUtils.deleteAllFile(getIMFilePath().absolutePath)
        //清空config
        Config.clearAppData()

    }

    /* 做退出的处理 */
    fun doLogout() {
        (ARouter.getInstance().build(
                "/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.let {
            // The IM service is looked up by its ARouter path. If nothing is returned, or the
            // result is not an `IMServiceAIDL`, the IM logout is skipped and the account is still
            // cleared.
            it.clearAndLogout()
        }
        // Account data is cleared after the IM logout request. `AppAccount.incUserInfo` and
        // related state are gone before the sign-in screen opens.
        AppAccount.clear()
        //关闭所有的页面至登录页面
        val intent = Intent(this, IncSignInActivity::class.java)
        // `NEW_TASK` combined with `CLEAR_TASK` removes every activity in the task, so Back from
        // sign-in cannot return to logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        openActivity(intent)
        // Finishes this activity as well as clearing the task.
        finish()

    }


}
