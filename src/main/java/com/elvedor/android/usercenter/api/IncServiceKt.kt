/*
 * Combines the caller's own card info and wallet info into one IncUserInfo by making the two
 * requests one after another through incServiceAPI. A response that is not successful at either
 * step ends the stream with an APIError.ServerError built from that response's error code and
 * message.
 */
package com.elvedor.android.usercenter.api

import com.elvedor.android.commonres.entity.IncUserInfo
import com.elvedor.android.commonsdk.api.APIError
import io.reactivex.Observable

fun getUserCardInfoAndWalletInfo(): Observable<IncUserInfo> =
        IncService.incServiceAPI.issueGetMineUserCardInfo().flatMap { mineUserCardInfoResponse ->
            if (mineUserCardInfoResponse.isSuccessful) {
                // The wallet request is made only after the card response reports success, so the
                // two calls run in sequence and a card failure skips the wallet call entirely.
                IncService.incServiceAPI.issueGetMineUserWalletInfo().flatMap { userWalletInfoApiResponse ->
                    if (userWalletInfoApiResponse.isSuccessful) {
                        val userCardInfo = mineUserCardInfoResponse.data
                        val userWalletInfo = userWalletInfoApiResponse.data
                        val incUserInfo = IncUserInfo()
                        incUserInfo.userCardInfo = userCardInfo
                        incUserInfo.userWalletInfo = userWalletInfo
                        // Emits exactly one combined value; transport errors from either call are
                        // not caught here and reach the subscriber unchanged.
                        Observable.just(incUserInfo)
                    } else {
                        Observable.error(
                                APIError.ServerError(
                                        userWalletInfoApiResponse.serverErrorCode,
                                        userWalletInfoApiResponse.serverErrorMsg
                                )
                        )
                    }
                }
            } else {
                Observable.error(
                        APIError.ServerError(
                                mineUserCardInfoResponse.serverErrorCode,
                                mineUserCardInfoResponse.serverErrorMsg
                        )
                )
            }
        }
