/*
 * Immutable pairing of a group name with its channel list.
 */
package com.prilevel.player

data class LiveGroup(
    val name: String,
    val channels: List<LiveChannel>
)
