/*
 * Fluent builder over a single Bundle. Each put method writes into the same private instance and
 * returns the builder so calls chain, and build hands that instance back.
 */
package com.elvedor.android.commonsdk.helper

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

class BundleHelper {
    /**
     * Created once per helper; writing the same key twice keeps only the last value, as Bundle
     * does.
     */
    private val bundle = Bundle()

    fun putString(key: String?, value: String?): BundleHelper {

        bundle.putString(key, value)
        return this
    }

    fun putBoolean(key: String?, value: Boolean): BundleHelper {

        bundle.putBoolean(key, value)
        return this
    }

    fun putDouble(key: String?, value: Double): BundleHelper {

        bundle.putDouble(key, value)
        return this
    }

    fun putInt(key: String, value: Int): BundleHelper {

        bundle.putInt(key, value)
        return this
    }

    fun putLong(
        key: String,
        value: Long
    ): BundleHelper {

        bundle.putLong(key, value)
        return this
    }

    fun putParcelable(
        key: String,
        value: Parcelable?
    ): BundleHelper {

        bundle.putParcelable(key, value)
        return this
    }

    fun putParcelableArrayList(
        key: String,
        value: ArrayList<out Parcelable>?
    ): BundleHelper {

        bundle.putParcelableArrayList(key, value)
        return this
    }

    fun putSerializable(
        key: String,
        value: Serializable?
    ): BundleHelper {

        bundle.putSerializable(key, value)
        return this
    }

    fun putStringArrayList(
        key: String,
        value: ArrayList<String>?
    ): BundleHelper {

        bundle.putStringArrayList(key, value)
        return this
    }

    fun putBundle(key: String?, value: Bundle?): BundleHelper {
        bundle.putBundle(key, value)

        return this
    }

    /**
     * Returns the live Bundle rather than a copy. Puts made after build still change the returned
     * Bundle, and a second build returns the same object.
     */
    fun build(): Bundle {
        return bundle
    }
}
