/*
 * Three display states of an AppBarLayout derived from its vertical offset.
 */
package com.elvedor.android.commonsdk.helper

enum class CollapsingToolbarLayoutState {
    EXPANDED,
    COLLAPSED,
    INTERNEDIATE
}
