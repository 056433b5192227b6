package com.elvedor.android.commonres.realm

import io.realm.annotations.RealmModule

/**
 * The commonres Realm module, listed first in the IM databases' configurations.
 */
@RealmModule(library = true, allClasses = true)
class CommonResRealmModule
