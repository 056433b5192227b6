/*
 * Opens a single-choice dialog of the education options when the row is clicked. The chosen index
 * goes to an EducationSelectListener tied to this activity.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View

import com.elvedor.android.commonres.helper.showSingleOptionDialog
import com.elvedor.android.usercenter.IncSampleData

class EducationClickListener(val activity: IncUserProfileActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        // The select listener gets this listener as its owner, which is how it reaches the
        // activity.
        view.showSingleOptionDialog(
            activity.supportFragmentManager,
            IncSampleData.EDUCATION_SAMPLE,
            EducationSelectListener(this)
        )
    }
}
