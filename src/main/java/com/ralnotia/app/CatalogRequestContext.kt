/*
 * Holds three request strings and joins them, trimmed, into one pipe-separated key prefix.
 */
package com.ralnotia.app

import kotlin.text.trim

data class CatalogRequestContext(
    val channelsUrl: String,
    val githubToken: String,
    val requestReason: String,
) {
    /**
     * Example: " x ", "t", "r" gives "x|t|r".
     */
    fun flightKeyPrefix(): String = "${channelsUrl.trim()}|${githubToken.trim()}|${requestReason.trim()}"
}
