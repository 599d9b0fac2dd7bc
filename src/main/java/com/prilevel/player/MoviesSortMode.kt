package com.prilevel.player

/**
 * Ordinals follow declaration order, so reordering changes any stored ordinal.
 */
enum class MoviesSortMode { NUMBER, ADDED, RATING, AZ, ZA }
