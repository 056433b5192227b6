/*
 * Describes one skin by id, name and three image strings, all nullable.
 */
package com.elvedor.android.commonres

data class IspRpSkinData(var id: Int?,
                         var name: String?,
                         var send_image: String?,
                         var excrete_image: String?,
                         var detail_image: String?)
