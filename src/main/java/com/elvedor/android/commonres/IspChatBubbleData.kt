/*
 * Holds chat bubble images and colours in nullable mutable fields; Gson reads the JSON keys
 * chat_send_ios, chat_receive_ios, send_color and receive_color into properties with different
 * names.
 */
package com.elvedor.android.commonres

import com.google.gson.annotations.SerializedName

data class IspChatBubbleData(var chat_send_image: String?,
                             var chat_receive_image: String?,
                             @SerializedName("chat_send_ios") var chat_send_image_ios: String?,
                             @SerializedName("chat_receive_ios") var chat_receive_image_ios: String?,
                             @SerializedName("send_color") var send_bubbling_color: String?,
                             @SerializedName("receive_color") var receive_bubbling_color: String?,
                             var expire_time: Long?)
