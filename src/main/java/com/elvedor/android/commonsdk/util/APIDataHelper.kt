/*
 * Gathers helpers used around API calls: posting status messages and API error toasts to the event
 * bus from BusProvider, converting timestamps between seconds and milliseconds, and formatting
 * dates and prices with "-" for missing values. It also builds JSON request bodies and makes small
 * list and input checks. None of them keeps state, so they can be called in any order.
 */
package com.elvedor.android.commonsdk.util

import android.text.TextUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIErrorToast
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.event.StatusDialogType
import com.elvedor.android.commonsdk.util.date.BaseDate
import com.elvedor.android.commonsdk.util.date.Date
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import java.text.NumberFormat
import kotlin.jvm.JvmStatic
import okhttp3.MediaType
import okhttp3.RequestBody

object APIDataHelper {
    const val TEXT_PLACEHOLDER = "-"

    fun sendShowErrorMessageEvent(msg: String? = null, msgId: Int? = null) {
        sendShowMessageEvent(type = StatusDialogType.error, msg = msg, msgId = msgId)
    }

    fun sendShowInfoMessageEvent(msg: String? = null, msgId: Int? = null) {
        sendShowMessageEvent(type = StatusDialogType.info, msg = msg, msgId = msgId)
    }

    fun sendShowSuccessMessageEvent(msg: String? = null, msgId: Int? = null) {
        sendShowMessageEvent(type = StatusDialogType.success, msg = msg, msgId = msgId)
    }

    private fun sendShowMessageEvent(type: StatusDialogType, msg: String? = null, msgId: Int? = null) {
        BusProvider.getInstance().post(CommonBusEvent.ShowMessageEvent(type, msg, msgId))
    }

    @JvmStatic
    fun getNonNullString(str: CharSequence?, defaultStr: String = ""): String {
        return when {
            // TextUtils.isEmpty is true for null and "", so getNonNullString(null, "-") gives "-".
            // A blank "  " is returned as is.
            TextUtils.isEmpty(str) -> {
                defaultStr
            }
            else -> {
                str.toString()
            }
        }
    }

    fun showAPIError(apiError: APIError) {
        try {
            // The when is used as a statement, so any APIError other than these two subtypes shows
            // nothing. An exception thrown while showing falls back to an UnknownError toast
            // event.
            when (apiError) {
                // Show the error message returned by the server.
                is APIError.ServerError -> {
                    ToastHelper.toastMessage(apiError.errorMsg)
                }

                is APIError.ConnectFailedException -> {
                    BusProvider.getInstance().post(
                        CommonBusEvent.ShowAPIErrorToastEvent(APIErrorToast.TimeoutError)
                    )
                }
            }
        } catch (e: Exception) {
            BusProvider.getInstance().post(
                CommonBusEvent.ShowAPIErrorToastEvent(apiErrorToast = APIErrorToast.UnknownError)
            )
        }
    }

    fun timestampFor10ByteTo13Byte(value: Long?): Long {
        return when {
            value == null -> {
                0
            }
            else -> {
                // Converts seconds to milliseconds, e.g. 1234567890 becomes 1234567890000. Null
                // gives 0 rather than an error, and Long multiplication wraps silently on
                // overflow.
                value.times(1000)
            }
        }
    }

    fun timestampFor13ByteTo10Byte(value: Long?): Long {
        return when {
            value == null -> {
                0
            }
            else -> {
                // Integer division drops the remainder, so 1234567890999 becomes 1234567890; null
                // gives 0.
                value.div(1000)
            }
        }
    }

    fun generateFormatTimeStamp(value: Long?): String {
        return when {
            // The value is taken as milliseconds, and only null yields the placeholder, so 0 is
            // still formatted as a date.
            value != null -> {
                Date.FORMATTER_DATE_TIME.format(
                    BaseDate(millis = value)
                )
            }
            else -> {
                TEXT_PLACEHOLDER
            }
        }
    }

    fun generatePriceString(value: Double?, digits: Int = 2, isForChange: Boolean = false): String {
        val formatter = NumberFormat.getNumberInstance()
        formatter.maximumFractionDigits = digits
        // Setting both bounds fixes the decimals at exactly digits, padding or rounding with the
        // default locale's separators. For example, 1234.5 with digits 2 gives "1,234.50" in a US
        // locale.
        formatter.minimumFractionDigits = digits

        return when {
            value != null -> {
                if (isForChange) {
                     // Zero counts as non-negative, so 0.0 with isForChange gives "+0.00";
                     // negatives already carry their own minus sign.
                     if (value >= 0) {
                        "+".plus(formatter.format(value))
                    } else {
                        formatter.format(value)
                    }
                } else {
                    formatter.format(value)
                }
            }
            else -> {
                TEXT_PLACEHOLDER
            }
        }
    }

    @JvmStatic
    fun generateRequestBody(params: Map<String, Any>): RequestBody {
        // okhttp3 encodes a string body as UTF-8 when the media type names no charset.
        val body = RequestBody.create(MediaType.parse("application/json"), GsonUtils.toJson(params))
        return body
    }

    // With a grid or linear layout, more can be loaded while not every item is laid out as a child.
    fun canPullUpToLoadMore(view: RecyclerView): Boolean {
        val layoutManager = view.layoutManager
        // GridLayoutManager extends LinearLayoutManager, so the grid branch must stay first to be
        // reached, though both apply the same test. Any other manager falls back to whether the
        // list can still scroll down.
        return when (layoutManager) {
            is GridLayoutManager -> {
                // childCount counts attached child views and itemCount the adapter's items. For
                // example, 30 items with 10 children gives true, while 8 items all laid out, or an
                // empty list, gives false.
                if ((layoutManager as GridLayoutManager).childCount == (layoutManager as GridLayoutManager).itemCount) {
                    false
                } else {
                    true
                }
            }
            is LinearLayoutManager -> {
                if ((layoutManager as LinearLayoutManager).childCount == (layoutManager as LinearLayoutManager).itemCount) {
                    false
                } else {
                    true
                }
            }
            else -> view.canScrollVertically(1)
        }
    }

    fun checkPhoneNumberValid(mobileNumber: String): Boolean {
        return when {
            // Besides the empty string, only StringUtils.isOnlyNumber decides; no length or prefix
            // is checked here.
            mobileNumber == "" -> false
            StringUtils.isOnlyNumber(mobileNumber).not() -> false
            else -> true
        }
    }
}
