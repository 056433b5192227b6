/*
 * Extension functions that start an activity, with or without a request code, and then replace the
 * default transition with a slide-in-from-right, slide-out-to-left animation.
 */
package com.elvedor.android.commonsdk.helper

import android.app.Activity
import android.content.Intent
import com.elvedor.android.commonsdk.R

fun Activity.openActivity(intent: Intent) {
    startActivity(intent)
    overridePendingTransition(R.anim.cbase__slide_in_from_right, R.anim.cbase__slide_out_to_left)
}

fun Activity.openActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.cbase__slide_in_from_right, R.anim.cbase__slide_out_to_left)
}
