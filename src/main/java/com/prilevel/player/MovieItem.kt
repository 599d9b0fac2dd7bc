/*
 * Movie record whose fields stay strings; sorting parses the numeric ones.
 */
package com.prilevel.player

data class MovieItem(
    val name: String,
    val url: String,
    val poster: String,
    val ord: String,
    val num: String,
    val added: String,
    val rating: String,
)
