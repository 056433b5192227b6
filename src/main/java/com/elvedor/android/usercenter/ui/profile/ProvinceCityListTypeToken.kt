/*
 * Captures the full generic List<IncProvinceCityInfo> type for Gson deserialization.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.usercenter.entity.IncProvinceCityInfo
import com.google.gson.reflect.TypeToken

class ProvinceCityListTypeToken : TypeToken<List<IncProvinceCityInfo>>()
