package com.quasanix.android.extensions

import kotlin.ranges.IntRange

/**
 * Get all bits in the specified 0-7 range. [range] is inclusive.
 */
fun Byte.getBitRange(range: IntRange): Int {
    if (range.first < 0 || range.last > 7)
        throw IndexOutOfBoundsException("Out of byte range [${range.first}-${range.last}]")
    var result = 0
    for (i in range.first..range.last) {
        // Bits keep their positions and are not shifted down. For example, byte 0b1010_0000 with
        // range 5..7 gives 160, not 5.
        val bit = 1 shl i and this.toInt()
        result = result or bit
    }
    return result
}

/**
 * Get all the specified bits.
 */
fun Byte.getBits(vararg indexes: Int): Int {
    var result = 0
    // Duplicate indexes are harmless, and no indexes give 0.
    for (index in indexes) {
        if (index < 0 || index > 7)
            throw IndexOutOfBoundsException("Out of byte range [$index]")
        val bit = 1 shl index and this.toInt()
        result = result or bit
    }
    return result
}
