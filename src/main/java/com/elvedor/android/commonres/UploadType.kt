/*
 * Maps each upload purpose to the code sent in the upload's "type" form field.
 */
package com.elvedor.android.commonres

enum class UploadType {
    AVATAR,
    GROUP_AVATAR,
    EXPR,
    GROUP_REPORT;

    fun apiType(): String {
        return when (this) {
            AVATAR -> "1"
            GROUP_AVATAR -> "2"
            EXPR -> "3"
            GROUP_REPORT -> "4"
        }
    }
}
