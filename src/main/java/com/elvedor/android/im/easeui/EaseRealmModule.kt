package com.elvedor.android.im.easeui

import io.realm.annotations.RealmModule

/**
 * 用Kotlin写RealmModule, 前置RealmModule一定要加library = true
 */
@RealmModule(library = true, allClasses = true)
class EaseRealmModule
