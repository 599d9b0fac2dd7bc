package com.prilevel.player

/** By Ord numeric */

class RecomputeChannelsSortedBy1<T> : Comparator<T> {
    /**
     * Ascending by ord. Any element that is not a LiveChannel makes the cast throw.
     */
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        val la = a as LiveChannel

        @Suppress("UNCHECKED_CAST")
        val lb = b as LiveChannel
        return compareValues(la.ord, lb.ord)
    }
}
