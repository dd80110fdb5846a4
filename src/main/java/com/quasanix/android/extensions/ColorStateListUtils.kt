package com.quasanix.android.extensions

import android.content.res.ColorStateList

/**
 * Creates a [ColorStateList].
 * @param mapping States to colors.
 */
fun colorStateListOf(vararg mapping: Pair<IntArray, Int>): ColorStateList {
    // Each state set pairs with the color at the same position.
    val (states, colors) = mapping.unzip()
    return ColorStateList(states.toTypedArray(), colors.toIntArray())
}
