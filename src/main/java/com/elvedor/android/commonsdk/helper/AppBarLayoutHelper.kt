/*
 * Registers an offset listener on an AppBarLayout and turns each vertical offset into a
 * CollapsingToolbarLayoutState. That state is passed to the caller's lambda, which runs with the
 * layout as receiver.
 */
package com.elvedor.android.commonsdk.helper

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

object AppBarLayoutHelper {
    inline fun <T : AppBarLayout> T.afterOffsetChanged(
        crossinline f: T.(CollapsingToolbarLayoutState?) -> Unit
    ) {
        this.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // A null appBarLayout skips the callback entirely.
                appBarLayout?.run {
                    // Starts as null on every callback, so each branch assigns its state and the
                    // lambda receives a non-null state on every offset change.
                    var state: CollapsingToolbarLayoutState? = null
                    this@afterOffsetChanged.f(
                        when {
                            verticalOffset == 0 -> {
                                if (state != CollapsingToolbarLayoutState.EXPANDED) {
                                    state = CollapsingToolbarLayoutState.EXPANDED
                                }
                                state
                            }
                            // The offset is zero or negative as the bar collapses; e.g. with
                            // totalScrollRange 300, an offset of -300 gives COLLAPSED, -120 gives
                            // INTERNEDIATE and 0 gives EXPANDED.
                            abs(verticalOffset) >= totalScrollRange -> {
                                if (state != CollapsingToolbarLayoutState.COLLAPSED) {
                                    state = CollapsingToolbarLayoutState.COLLAPSED
                                }
                                state
                            }
                            else -> {
                                if (state != CollapsingToolbarLayoutState.INTERNEDIATE) {
                                    state = CollapsingToolbarLayoutState.INTERNEDIATE
                                }
                                state
                            }
                        }
                    )
                }
            }
        })
    }

}
