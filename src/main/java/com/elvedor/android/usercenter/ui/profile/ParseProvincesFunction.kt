/*
 * Turns the provinces JSON text into a list of IncProvinceCityInfo with Gson.
 * ProvinceCityListTypeToken keeps the list's element type available at runtime.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.usercenter.entity.IncProvinceCityInfo

import io.galvafen.library.mvp.util.GsonUtils
import io.reactivex.functions.Function

object ParseProvincesFunction : Function<String, List<IncProvinceCityInfo>> {
    override fun apply(provincesStr: String): List<IncProvinceCityInfo> {
        return GsonUtils.fromJson<List<IncProvinceCityInfo>>(provincesStr, ProvinceCityListTypeToken().type)
    }
}
