/*
 * Wraps one optional RP skin product and has no expiry field.
 */
package com.elvedor.android.commonres

data class ApiRPSkinData(
        var product: IspRpSkinData?
)
