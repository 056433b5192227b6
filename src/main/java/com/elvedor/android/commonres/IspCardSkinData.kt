/*
 * Holds one optional skin image string for a card skin product.
 */
package com.elvedor.android.commonres

data class IspCardSkinData(
        var skin_image: String?
)
