/*
 * Moves one element of an ArrayList in place by shifting the elements in between by one slot,
 * after checking that both indices lie in 0 until size.
 */
package com.quasanix.android.extensions

/**
 * Moves an item at [from] to [to]. All items between [from] and [to] will be
 * shifted.
 */
fun <E : Any> ArrayList<E>.move(from: Int, to: Int) {
    if (from >= size || from < 0) throw IndexOutOfBoundsException(outOfBoundsMsg(from, size))
    if (to >= size || to < 0) throw IndexOutOfBoundsException(outOfBoundsMsg(to, size))
    when {
        from == to -> return
        // Moving forward shifts the later elements down one slot, so [a,b,c,d] with move(0,2)
        // becomes [b,c,a,d].
        from < to -> {
            val t = this[from]
            var cur = from + 1
            while (cur <= to) {
                this[cur - 1] = this[cur]
                cur++
            }
            this[to] = t
        }
        else -> {
            val t = this[from]
            var cur = from - 1
            while (cur >= to) {
                this[cur + 1] = this[cur]
                cur--
            }
            this[to] = t
        }
    }
}

private fun outOfBoundsMsg(index: Int, size: Int) = "Index: $index, Size: $size"
