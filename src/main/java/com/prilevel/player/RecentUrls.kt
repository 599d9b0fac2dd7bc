package com.prilevel.player

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Recently played urls, newest first. They are stored as a JSON array string, since a string set
 * keeps no order; a list that was stored as a string set is still read, in the set's order.
 */
fun loadRecentUrls(prefs: SharedPreferences, key: String): MutableList<String> = try {
    val arr = JSONArray(prefs.getString(key, null) ?: "[]")
    MutableList(arr.length()) { arr.optString(it) }
} catch (_: ClassCastException) {
    (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableList()
}

fun saveRecentUrls(prefs: SharedPreferences, key: String, urls: List<String>) {
    prefs.edit().putString(key, JSONArray(urls).toString()).apply()
}
