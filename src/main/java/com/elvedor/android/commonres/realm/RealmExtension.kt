/*
 * Runs the callback on the default Realm and closes that instance afterwards, even when the
 * callback throws.
 */
package com.elvedor.android.commonres.realm

import io.realm.Realm

inline fun realmRun(callback: Realm.() -> Unit) {

    Realm.getDefaultInstance().use {
        it.callback()
    }
}
