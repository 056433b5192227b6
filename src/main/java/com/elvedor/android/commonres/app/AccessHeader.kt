/*
 * Holds the four header values sent with an API request, and the Gson annotations map each
 * property to its HTTP header name when serialized.
 */
package com.elvedor.android.commonres.app

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AccessHeader {
    @SerializedName("Authorization")
    @Expose
    var authorization: String = ""

    @SerializedName("Accept")
    @Expose
    var accept: String = ""

    @SerializedName("X-Client-Name")
    @Expose
    var xClientName: String = ""

    @SerializedName("X-Client-Version")
    @Expose
    var xClientVersion: String = ""

}
