/*
 * Immutable channel record holding a display name, stream url, optional logo and ord.
 */
package com.prilevel.player

data class LiveChannel(
    val name: String,
    val url: String,
    val logo: String?,
    val ord: Int
)
