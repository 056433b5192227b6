/*
 * Maps each group rank to a background colour for its label, uses white text for all ranks, and
 * offers a helper that pads the rank text.
 */
package com.elvedor.android.commonres

import android.graphics.Color

enum class GroupRankColor {
    Owner,
    Manager,
    Member;

    fun rankBgColor(): Int {
        when (this) {
            Owner -> {
                return Color.parseColor("#FEB902")
            }
            Manager -> {
                return Color.parseColor("#6CD9A2")
            }
            Member -> {
                return Color.parseColor("#B395EF")
            }
        }
    }

    fun rankTextColor(): Int {
        return Color.WHITE
    }

    companion object {
        const val RANK_SIZE = 12
        @JvmStatic
        fun formatRankSpace(rank: String): String = " $rank "
    }

}
