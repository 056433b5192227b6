/*
 * Keeps the user's active cosmetic products (avatar frame, colorful nickname, chat bubble) as one
 * JSON object in Config, reads single fields from it with fallbacks, and refreshes it from the
 * server. The sync methods fetch through CoreService.coreServiceAPI, convert the expiry,
 * read-modify-write the stored object and push the new values to the IM service found through
 * ARouter. Chat bubble images are resolved by URL in three tiers: the in-memory bubbleCache, a
 * file path stored in Config under that URL, and finally a download. Each found image is scaled
 * and wrapped as a nine-patch drawable, and the drawable goes to the caller through a completion
 * callback.
 */
package com.elvedor.android.commonres

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.LruCache
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.app.service.CoreService
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.lib_ninepatchchunk.NinePatchChunk
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.BaseContext
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.util.FileUtils
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.UIUtils
import io.galvafen.library.rxdownload.entity.DownloadBean
import io.galvafen.library.rxdownload.entity.DownloadStatus
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.LazyThreadSafetyMode

/**
 * Apart from bubbleCache and targetDensity, the object holds no state; every getter parses the
 * stored JSON again, so values written by a sync are seen on the next call.
 */
object UserActiveStoreUtil {
    /**
     * Config key for the whole serialized ActiveProductData; every product type shares this single
     * entry.
     */
    private const val CONFIG_USER_ACTIVE_STORE_PRODUCT = "config_user_active_store_product";

    /**
     * When parsing yields null, a default ActiveProductData is written back so that later reads
     * find a stored object. Changes made to the returned object are not persisted until it is
     * passed to updateActiveProductConfig.
     */
    private fun getActiveProductConfig(): ActiveProductData {
        var returnData = GsonUtils.fromJson(Config.getString(CONFIG_USER_ACTIVE_STORE_PRODUCT, ""), ActiveProductData::class.java);
        if (returnData == null)
        {
            returnData = ActiveProductData();
            Config.putString(CONFIG_USER_ACTIVE_STORE_PRODUCT, GsonUtils.toJson(returnData));
        }
        return returnData;
    }

    /**
     * Replaces the whole stored object, so callers first load it with getActiveProductConfig,
     * change one field, then save it here.
     */
    private fun updateActiveProductConfig(activeProductData: ActiveProductData) {
        Config.putString(CONFIG_USER_ACTIVE_STORE_PRODUCT, GsonUtils.toJson(activeProductData));
    }

    //安卓回传颜色值#333333,#FFFFFF
    const val CHAT_RECEIVE_BUBBLE_COLOR = "#333333";//#333333
    /**
     * The send default is used when the bubble config has no send_bubbling_color; the receive
     * default is also the fallback of getActiveColorfulNickString.
     */
    const val CHAT_SEND_BUBBLE_COLOR = "#FFFFFF";//#FFFFFF

    //region 判断永久使用
    /**
     * 当expire_time为null或者0时，判断为永久使用
     */
    @JvmStatic
    fun isPermanent(expire_time: Long?): Boolean {
        // Example: null or 0 gives true, while any other value, including a past timestamp, gives
        // false; this method does not compare against the current time.
        return expire_time == null || expire_time == 0L;
    }
    //endregion

    //region 头像框相关
    /**
     * 获取当前激活的头像框
     */
    @JvmStatic
    fun getActiveAvatarBox(): String {
        // Returns an empty string when there is no stored avatar box or it has no pendant.
        return getActiveProductConfig().avatar_box?.avatar_pendant ?: "";
    }

    /**
     * 获取当前激活的头像框到期时间
     */
    @JvmStatic
    fun getActiveAvatarBoxExpiredTime(): Long? {
        return getActiveProductConfig().avatar_box?.expire_time;
    }
    //endregion

    //region 彩色昵称相关
    /**
     * 获取我当前激活的彩色昵称
     */
    @JvmStatic
    fun getActiveColorfulNickString(): String {
        val colorfulStr = getActiveProductConfig().colorful_nick?.colorful_nick ?: "";
        // colorfulStr is never null here, so only the empty case applies; callers then get
        // "#333333" and never an empty string.
        if (colorfulStr.isNullOrEmpty()) {
            return CHAT_RECEIVE_BUBBLE_COLOR;
        }
        return colorfulStr;
    }

    /**
     * 获取当前激活的彩色昵称到期时间
     */
    @JvmStatic
    fun getActiveColorfulNickExpiredTime(): Long? {
        return getActiveProductConfig().colorful_nick?.expire_time;
    }

    /**
     * 将协议的colorfulNickString转为intColor
     */
    @JvmStatic
    fun parseColorfulNickToIntColor(colorfulString: String?): Int {
        // Null or empty input gives the theme's primary text color. Color.parseColor accepts forms
        // such as "#FF0000" and throws on unknown text like "abc"; the catch maps that to the same
        // primary color.
        if (colorfulString == null || colorfulString.isEmpty()) {
            return UIUtils.getColor(R.color.common_text_primary);
        } else {
            var returnColor = try {
                Color.parseColor(colorfulString);
            } catch (e: Exception) {
                UIUtils.getColor(R.color.common_text_primary);
            }
            return returnColor;
        }
    }
    //endregion

    //region 聊天气泡相关
    /**
     * 获取当前激活的聊天发送气泡
     */
    @JvmStatic
    fun getActiveChatSendBubble(): String {
        return getActiveProductConfig().chat_bubble?.chat_send_image ?: "";
    }

    /**
     * 获取当前激活的聊天发送气泡（iOS）
     */
    @JvmStatic
    fun getActiveChatSendBubbleIos(): String {
        return getActiveProductConfig().chat_bubble?.chat_send_image_ios ?: "";
    }

    /**
     * 获取当前聊天发送气泡配置的字体颜色
     */
    @JvmStatic
    fun getActiveChatSendBubbleColor() : String {
        // The default applies only when the field is null; a stored empty string is returned as
        // is.
        return getActiveProductConfig().chat_bubble?.send_bubbling_color ?: CHAT_SEND_BUBBLE_COLOR;
    }

    /**
     * 获取当前激活的聊天接收气泡
     */
    @JvmStatic
    fun getActiveChatReceiveBubble(): String {
        return getActiveProductConfig().chat_bubble?.chat_receive_image ?: "";
    }

    /**
     * 获取当前激活的聊天接收气泡（iOS）
     */
    @JvmStatic
    fun getActiveChatReceiveBubbleIos(): String {
        return getActiveProductConfig().chat_bubble?.chat_receive_image_ios ?: "";
    }

    /**
     * 获取当前聊天接收气泡配置的字体颜色
     */
    @JvmStatic
    fun getActiveChatReceiveBubbleColor(): String {
        // Same rule as the send color: only a null field falls back to CHAT_RECEIVE_BUBBLE_COLOR.
        return getActiveProductConfig().chat_bubble?.receive_bubbling_color
            ?: CHAT_RECEIVE_BUBBLE_COLOR;
    }

    /**
     * 获取当前激活的聊天气泡到期时间
     */
    @JvmStatic
    fun getActiveChatBubbleExpiredTime(): Long? {
        return getActiveProductConfig().chat_bubble?.expire_time;
    }

    @JvmStatic
    fun getChatBubbleCachePath(): String {
        // Builds only the path string under the app's internal files directory; it does not create
        // the directory.
        return BaseContext.getInstance().filesDir.absolutePath + File.separator + "chat_bubble"
    }

    /**
     * Completion runs synchronously on a cache or file hit, and later from the download callback
     * otherwise. It receives null for a null or empty URL, or when decoding or nine-patch creation
     * throws.
     */
    @JvmStatic
    fun getChatSendBubbleDrawable(
        context: Context,
        chatSendBubbleUrl: String?,
        completion: (drawable: Drawable?) -> Unit
    ) {
        if (chatSendBubbleUrl == null || chatSendBubbleUrl.isEmpty()) {
            completion(null);
            return;
        }
        // The cache is keyed by URL alone and is shared with the receive bubble path.
        var bitmap = bubbleCache.get(chatSendBubbleUrl);
        if (bitmap != null) {
            // A new drawable is built from the cached bitmap on every call; only the bitmap is
            // shared.
            val drawable = NinePatchChunk.create9PatchDrawable(context, bitmap, null);
            completion(drawable);
            return;
        }

        // Config maps a bubble URL to its local file path; the entry is written by
        // saveChatBubbleUrlAndFile after a download.
        val filePath = Config.getString(chatSendBubbleUrl ?: "", "");
        // If a path was recorded but the file has since been removed, this falls through to
        // downloading again.
        if (FileUtils.checkFilePathExists(filePath)) {
            try {
                // An exception from decoding or drawable creation skips the cache put, so the next
                // call tries the file again.
                bitmap = scaleBitmap(filePath);
                val drawable = NinePatchChunk.create9PatchDrawable(context, bitmap, null);
                bubbleCache.put(chatSendBubbleUrl, bitmap);
                completion(drawable);
            } catch (e: Exception) {
                completion(null);
            }
        } else {
            // The "send" prefix only affects the fallback file name built by fileName.
            downloadChatBubble(context, "send", chatSendBubbleUrl, completion);
        }
    }

    /**
     * Same three-tier lookup as getChatSendBubbleDrawable, using the "receive" prefix for a
     * downloaded file's fallback name.
     */
    @JvmStatic
    fun getChatReceiveBubbleDrawable(
        context: Context,
        chatReceiveBubbleUrl: String?,
        completion: (drawable: Drawable?) -> Unit
    ) {
        if (chatReceiveBubbleUrl == null || chatReceiveBubbleUrl.isEmpty()) {
            completion(null);
            return;
        }
        var bitmap = bubbleCache.get(chatReceiveBubbleUrl);
        if (bitmap != null) {
            val drawable = NinePatchChunk.create9PatchDrawable(context, bitmap, null);
            completion(drawable);
            return;
        }

        val filePath = Config.getString(chatReceiveBubbleUrl ?: "", "");
        if (FileUtils.checkFilePathExists(filePath)) {
            try {
                bitmap = scaleBitmap(filePath);
                val drawable = NinePatchChunk.create9PatchDrawable(context, bitmap, null);
                bubbleCache.put(chatReceiveBubbleUrl, bitmap);
                completion(drawable);
            } catch (e: Exception) {
                completion(null);
            }
        } else {
            downloadChatBubble(context, "receive", chatReceiveBubbleUrl, completion);
        }
    }

    /**
     * LruCache without a sizeOf override counts entries, so this holds up to 80 bitmaps regardless
     * of their byte size.
     */
    private val bubbleCache = LruCache<String, Bitmap>(80);

    /**
     * The device's densityDpi is read once on first use and reused by scaleBitmap.
     */
    private val targetDensity by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UIUtils.getContext().applicationContext.resources.displayMetrics.densityDpi;
    }

    /**
     * The download stream emits progress statuses. Every status hides the loading UI, but only a
     * status with percentNumber of exactly 100 leads to resolving the file, recording it and
     * decoding it. If the stream ends without reaching 100 and without an error, completion is
     * never called.
     */
    private fun downloadChatBubble(
        context: Context, prefixName: String, chatBubbleUrl: String,
        completion: (drawable: Drawable?) -> Unit
    ) {
        val saveName = fileName(prefixName, chatBubbleUrl);
        val downloadBean =
            DownloadBean.Builder(chatBubbleUrl).setSaveName(saveName)
                .build();
        CoreService.rxDownload.download(downloadBean)
            .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .subscribe(object : ApiObserver<DownloadStatus>() {
                override fun success(apiResponse: DownloadStatus) {
                    UIHelper.hideLoading()
                    KLog.d("iQmi_Log", apiResponse.percent);
                    if (apiResponse.percentNumber == 100L) {
                        // Looks up the local file for the URL through CoreService; a null file
                        // ends in completion(null).
                        CoreService.openExistFileOrDownload(chatBubbleUrl) {
                            if (it != null) {
                                val filePath = it.absolutePath;
                                KLog.d("iQmi_Log", "下载的聊天气泡: url : ${chatBubbleUrl} , file : ${filePath}");
                                // The URL-to-path mapping is saved before decoding, so a later
                                // lookup uses the file tier even if this decode throws.
                                saveChatBubbleUrlAndFile(chatBubbleUrl, filePath);

                                try {
                                    val bitmap = scaleBitmap(filePath);
                                    val drawable =
                                        NinePatchChunk.create9PatchDrawable(
                                            context,
                                            bitmap,
                                            null
                                        );
                                    bubbleCache.put(chatBubbleUrl, bitmap);

                                    completion(drawable);
                                } catch (e: Exception) {
                                    completion(null);
                                }
                            } else {
                                completion(null);
                            }
                        }
                    }
                }

                // After the shared error handling runs, the caller gets null so it can fall back
                // to a plain bubble.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                    completion(null);
                }
            })
    }

    @JvmStatic
    fun saveChatBubbleUrlAndFile(chatBubbleUrl: String, chatBubbleFilePath: String) {
        // An empty URL writes nothing, so no Config entry is keyed by an empty string.
        if (chatBubbleUrl.length > 0) {
            Config.putString(chatBubbleUrl, chatBubbleFilePath);
        }
    }

    @JvmStatic
    fun fileName(prefixName: String, url: String): String? {
        var fileName = url.substring(url.lastIndexOf('/') + 1);

        if (fileName.startsWith("\"")) {
            fileName = fileName.substring(1);
        }
        if (fileName.endsWith("\"")) {
            fileName = fileName.substring(0, fileName.length - 1)
        }
        if (TextUtils.isEmpty(fileName)) {
            val date = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
            fileName = "chat_${prefixName}_bubble_${date}.png";
        }
        return fileName;
    }

    /**
     * The file is decoded as if drawn at 320 dpi and scaled to the device density. Example: on a
     * 480 dpi screen a 100 px wide image decodes to 150 px, and on a 160 dpi screen it decodes to
     * 50 px.
     */
    internal fun scaleBitmap(chatBubbleFilePath: String): Bitmap {
        val ops = BitmapFactory.Options();
        ops.inScaled = true;
        ops.inDensity = 320;
        ops.inTargetDensity = targetDensity;
        return BitmapFactory.decodeFile(chatBubbleFilePath, ops);
    }

    //endregion

    //region 同步与更新
    @JvmStatic
    fun syncActiveAvatarBox(completion: (isSuccess: Boolean) -> Unit) {
        // Requests the current account's avatar box, with a null id if no account is set. A
        // missing data or product gives false. Otherwise the product is stored with its converted
        // expiry, the IM service is updated and true is reported.
        CoreService.coreServiceAPI.issueGetUserAvatarBox(AppAccount.incUserInfo?.user_id)
            .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .subscribe(object : ApiObserver<APIResponseData<ApiAvatarBoxData>>() {
                override fun success(apiResponse: APIResponseData<ApiAvatarBoxData>) {
                    val resultResponse = apiResponse.data
                    if (resultResponse == null) {
                        completion(false);
                        return;
                    }
                    val avatarBox = resultResponse?.product;
                    if (avatarBox == null) {
                        completion(false);
                        return;
                    }

                    val configData = getActiveProductConfig();
                    // The expiry comes from the response wrapper, not the product, and is
                    // converted with timestampFor10ByteTo13Byte before it overwrites the product's
                    // own expire_time.
                    avatarBox.expire_time = APIDataHelper.timestampFor10ByteTo13Byte(resultResponse.expire_time)
                    configData.avatar_box = avatarBox;
                    updateActiveProductConfig(configData);

                    // The as? cast means a route that is missing or of another type silently skips
                    // the IM update, while completion still gets true.
                    var imService =
                        ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                    imService?.updateUserActiveAvatarBox(
                        avatarBox.avatar_pendant ?: "",
                        avatarBox.expire_time
                    );
                    completion(true);
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    completion(false);
                }
            })
    }

    @JvmStatic
    fun syncActiveChatBubble(completion: (chatBubbleProduct: IspChatBubbleData?) -> Unit) {
        CoreService.coreServiceAPI.issueGetUserChatBubble(AppAccount.incUserInfo?.user_id)
            .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .subscribe(object : ApiObserver<APIResponseData<ApiChatBubbleData>>() {
                override fun success(apiResponse: APIResponseData<ApiChatBubbleData>) {
                    val resultResponse = apiResponse.data
                    if (resultResponse == null) {
                        completion(null);
                        return;
                    }
                    val chatBubble = resultResponse?.product;
                    if (chatBubble == null) {
                        completion(null);
                        return;
                    }

                    val configData = getActiveProductConfig();
                    chatBubble.expire_time = APIDataHelper.timestampFor10ByteTo13Byte(resultResponse.expire_time)
                    configData.chat_bubble = chatBubble;
                    updateActiveProductConfig(configData);

                    var imService =
                        ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                    // Null image URLs become empty strings, and null colors take the same defaults
                    // the local getters use, so the IM service sees the values this object would
                    // return.
                    imService?.updateUserActiveChatBubble(
                        chatBubble.chat_send_image ?: "",
                        chatBubble.chat_send_image_ios ?: "",
                        APIDataHelper.getNonNullString(
                            chatBubble.send_bubbling_color,
                            CHAT_SEND_BUBBLE_COLOR
                        ),
                        chatBubble.chat_receive_image ?: "",
                        chatBubble.chat_receive_image_ios ?: "",
                        APIDataHelper.getNonNullString(
                            chatBubble.receive_bubbling_color,
                            CHAT_RECEIVE_BUBBLE_COLOR
                        ),
                        chatBubble.expire_time
                    );

                    if ((chatBubble.chat_send_image ?: "").isEmpty()) {
                        saveChatBubbleUrlAndFile("", "");
                    }
                    completion(chatBubble);
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    completion(null);
                }
            })
    }

    @JvmStatic
    fun syncActiveCardSkin(lifeOwner: LifecycleOwner, user_id: String, completion: (skin_image: String?) -> Unit) {
        CoreService.coreServiceAPI.issueGetUserCardSkin(user_id)
            .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(io.galvafen.library.mvp.util.RxLifecycleUtils.bindUntilEvent(lifeOwner, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<ApiCardSkinData>>() {
                override fun success(apiResponse: APIResponseData<ApiCardSkinData>) {
                    val resultResponse = apiResponse.data
                    if (resultResponse == null) {
                        completion("");
                        return;
                    }
                    val skinProduct = resultResponse?.product;
                    if (skinProduct == null) {
                        completion("");
                        return;
                    }
                    completion(skinProduct?.skin_image ?: "");
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    completion("");
                }
            })
    }

    /**
     * Any user's nickname can be fetched, but it is stored and pushed to the IM service only when
     * user_id equals the current account's id. A null user_id with no account also counts as the
     * current user, because null equals null.
     */
    @JvmStatic
    fun syncActiveColorfulNick(lifeOwner: LifecycleOwner?, user_id: String?, completion: (productData: IspColorfulNickData?) -> Unit) {
        val activeUserInfo = AppAccount.incUserInfo;
        val isSelfOwner = user_id == activeUserInfo?.user_id;
        val apiObserver = object : ApiObserver<APIResponseData<ApiColorfulNickData>>() {
            override fun success(apiResponse: APIResponseData<ApiColorfulNickData>) {
                val resultResponse = apiResponse.data
                if (resultResponse == null) {
                    completion(null);
                    return;
                }
                val colorfulNick = resultResponse?.product;
                if (colorfulNick == null) {
                    completion(null);
                    return;
                }

                if (isSelfOwner) {
                    val configData = getActiveProductConfig();
                    colorfulNick.expire_time = APIDataHelper.timestampFor10ByteTo13Byte(resultResponse.expire_time)
                    configData.colorful_nick = colorfulNick;
                    updateActiveProductConfig(configData);

                    var imService =
                        ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                    imService?.updateUserActiveColorfulNick(
                        colorfulNick.colorful_nick ?: "",
                        colorfulNick.expire_time
                    );
                }
                completion(colorfulNick);
            }

            override fun dealError(apiError: APIError) {
                super.dealError(apiError)
                completion(null);
            }
        };
        // With a lifecycle owner the request is dropped on ON_DESTROY; without one it runs until
        // it completes, which suits app-level calls such as syncUserBoughtCommodities.
        if (lifeOwner != null) {
            CoreService.coreServiceAPI.issueGetUserColorfulNick(user_id)
                .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(false))
                .`as`(io.galvafen.library.mvp.util.RxLifecycleUtils.bindUntilEvent(lifeOwner, Lifecycle.Event.ON_DESTROY))
                .subscribe(apiObserver)
        } else {
            CoreService.coreServiceAPI.issueGetUserColorfulNick(user_id)
                .compose(io.galvafen.library.mvp.http.RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(false))
                .subscribe(apiObserver)
        }
    }
    //endregion

    //region 同步用户已购买的商品
    fun syncUserBoughtCommodities() {
        //请求已经购买的聊天气泡
        syncActiveChatBubble {
        }

        //请求已购买的头像框
        syncActiveAvatarBox {
        }

        //请求已购买的彩色昵称
        val activeUserInfo = AppAccount.incUserInfo;
        // The three requests run independently with ignored results. Passing the current account's
        // id makes isSelfOwner true, so the nickname is stored like the bubble and avatar box.
        // Each request does its own read-modify-write of the shared stored object.
        syncActiveColorfulNick(null, activeUserInfo?.user_id) {
        }
    }
    //endregion
}
