/*
 * Extends APIResponse with a data field that carries a Token and stays null unless set.
 */
package com.elvedor.android.commonres.entity

import com.elvedor.android.commonsdk.api.APIResponse

class TokenAPIResponseData : APIResponse() {
    var data: Token? = null
}
