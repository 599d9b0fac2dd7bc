package com.prilevel.player

/** By Ord numeric */

class ChannelOrdComparator : Comparator<LiveChannel> {
    /**
     * Ascending by ord.
     */
    override fun compare(a: LiveChannel, b: LiveChannel): Int {
        return compareValues(a.ord, b.ord)
    }
}
