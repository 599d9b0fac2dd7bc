package com.prilevel.player

// Special group keys
const val K_MOVIES_RECENT = "__RECENT__"
/**
 * Any group whose name equals one of these keys is treated as the matching special row.
 */
const val K_MOVIES_FAV    = "__FAV__"
const val K_MOVIES_ALL    = "__ALL__"
