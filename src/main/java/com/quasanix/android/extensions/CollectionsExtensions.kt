/*
 * Shallow-copies into a new ArrayList, so later adds or removes on either one don't affect the
 * other.
 */
package com.quasanix.android.extensions

import java.util.ArrayList

/**
 * Creates a copy.
 */
fun <T> Collection<T>.copyOf(): Collection<T> {
    val list = ArrayList<T>()
    list.addAll(this)
    return list
}

/**
 * Creates a copy.
 */
fun <T> List<T>.copyOf(): List<T> {
    val list = ArrayList<T>()
    list.addAll(this)
    return list
}
