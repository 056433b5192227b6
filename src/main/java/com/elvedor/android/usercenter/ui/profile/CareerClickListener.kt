/*
 * Opens a single-choice dialog of the career options when the row is clicked. The chosen index
 * goes to a CareerSelectListener that uses this listener's activity.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View

import com.elvedor.android.commonres.helper.showSingleOptionDialog
import com.elvedor.android.usercenter.IncSampleData

class CareerClickListener(val activity: IncUserProfileActivity) :
    (View) -> Unit {

    override fun invoke(view: View) {
        // The select listener gets this listener as its owner, which is how it reaches the
        // activity.
        view.showSingleOptionDialog(
            activity.supportFragmentManager,
            IncSampleData.CAREER_SAMPLE,
            CareerSelectListener(this)
        )
    }
}
