/*
 * Creates fragments with typed arguments, and starts activities from a fragment with the same
 * slide transition as the activity helpers.
 */
package com.elvedor.android.commonsdk.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.elvedor.android.commonsdk.R

inline fun <reified F : Fragment> Context.newFragment(vararg args: Pair<String, Any>) : F {
    val f = Bundle().apply {
        args.forEach {
            // Int, Long, Double, Boolean and String values keep their type; anything else is
            // stored as its toString, e.g. listOf(1, 2) is read back as the string "[1, 2]".
            when (val value = it.second) {
                is Int -> putInt(it.first, value)
                is Long -> putLong(it.first, value)
                is Double -> putDouble(it.first, value)
                is Boolean -> putBoolean(it.first, value)
                is String -> putString(it.first, value)
                else -> putString(it.first, value.toString())
            }
        }
    }
    return Fragment.instantiate(this, F::class.java.name, f) as F
}

fun Fragment.openActivity(intent: Intent) {
    startActivity(intent)
    // The transition is applied only when the fragment is attached to an activity.
    activity?.overridePendingTransition(R.anim.cbase__slide_in_from_right, R.anim.cbase__slide_out_to_left)
}

fun Fragment.openActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    activity?.overridePendingTransition(R.anim.cbase__slide_in_from_right, R.anim.cbase__slide_out_to_left)
}
