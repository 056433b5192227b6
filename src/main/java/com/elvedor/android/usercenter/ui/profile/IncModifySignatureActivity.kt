/*
 * Edits the signature. The base class prefills and trims the field and refuses an empty value. It
 * then calls issueSave and, on success, applyTo on the cached card.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.entity.UserCardInfo
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import io.reactivex.Observable

/**
 * Screen for editing the signature.
 */
class IncModifySignatureActivity : IncModifyCardTextActivity() {

    override val editTextId = R.id.et_signature

    override val emptyMessage = "个性签名不能为空"

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_modify_signature

    /**
     * The trimmed value is sent in the request body under the key "signature".
     */
    override fun issueSave(value: String): Observable<APIResponse> =
        IncService.incServiceAPI.issueModifyUserSignature(APIDataHelper.generateRequestBody(mapOf(Pair("signature", value))))

    override fun applyTo(card: UserCardInfo, value: String) {
        // Only the cached card changes here; the base class stores the account back afterwards.
        card.signature = value
    }
}
