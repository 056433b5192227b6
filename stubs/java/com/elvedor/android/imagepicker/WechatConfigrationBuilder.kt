// Stand-in for the WeChat-theme configuration builder of RxImagePicker (not served). Kotlin, as its
// callers pass named arguments. The picker stand-in reads the MIME types and the selection limit;
// the grid options are kept for the configuration but the system picker has no place for them.
package com.elvedor.android.imagepicker

import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import com.qingmei2.rximagepicker_extension.MimeType

/**
 * Builds the configuration a WechatImagePicker gallery opens with.
 */
class WechatConfigrationBuilder(private val mimeType: Set<MimeType>, private val isSelectVideo: Boolean) {
    private var showSingleMediaType = false
    private var maxSelectable = 1
    private var capture = false
    private var spanCount = 3
    private var countable = false

    fun showSingleMediaType(showSingleMediaType: Boolean) = apply { this.showSingleMediaType = showSingleMediaType }

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

    fun capture(capture: Boolean) = apply { this.capture = capture }

    fun spanCount(spanCount: Int) = apply { this.spanCount = spanCount }

    fun countable(countable: Boolean) = apply { this.countable = countable }

    fun build(): Any = Configuration(mimeType, isSelectVideo, showSingleMediaType, maxSelectable, capture, spanCount, countable)

    /** The built settings. */
    data class Configuration(
        private val mimeTypes: Set<MimeType>,
        val isSelectVideo: Boolean,
        val showSingleMediaType: Boolean,
        private val maxSelectable: Int,
        val capture: Boolean,
        val spanCount: Int,
        val countable: Boolean
    ) : ICustomPickerConfiguration {
        override fun getMimeTypes(): Set<MimeType> = mimeTypes

        override fun getMaxSelectable(): Int = maxSelectable
    }
}
