package app.core

import collections.PackedSet
import runtime.ElementConsumer

/**
 * Visits a small set through kind 13 and prints each element it holds.
 */
fun main() {
    // Only slots marked full in the metadata are read; the rest may stay null.
    val elements = arrayOfNulls<Any?>(16)
    elements[0] = "apple"
    elements[3] = "pear"
    elements[9] = "plum"
    // One metadata byte a slot, lowest first: 0x80 is empty, a byte below 128 is full.
    val metadata = longArrayOf(
        0x8080_8080_0280_8001uL.toLong(), // slots 0 and 3
        0x8080_8080_8080_0380uL.toLong(), // slot 9
        0x8080_8080_8080_8080uL.toLong(), // trailing group, never read
    )
    // Prints apple, pear and plum, in slot order.
    DispatchLambda(13, PackedSet(elements, metadata), ElementConsumer { println(it) }).invoke()
}
