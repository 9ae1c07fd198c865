/*
 * Integer tags for channel and country row backgrounds: placeholder, content or favorites.
 */
package com.ralnotia.app

object BrowseRowBackgroundKind {
    const val CHANNEL_PLACEHOLDER = 2
    const val CHANNEL_CONTENT = 1
    const val COUNTRY_PLACEHOLDER = 5
    const val COUNTRY_CONTENT = 3
    const val COUNTRY_FAVORITES = 4
}
