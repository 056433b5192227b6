package com.elvedor.android.im.realm

import io.realm.annotations.RealmModule

/**
 * im realm 模块
 */

@RealmModule(allClasses = true, library = true)
class IMRealmModule
