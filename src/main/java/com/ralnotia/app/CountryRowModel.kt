/*
 * Holds the display texts and flags for one country row in a list.
 */
package com.ralnotia.app

data class CountryRowModel(
    val stableId: Long,
    val code: String,
    val flagText: String,
    val titleText: String,
    val metaText: String,
    val isFavorites: Boolean,
    val isPlaceholder: Boolean,
    val showMeta: Boolean,
    val backgroundKind: Int,
    val uiVersion: Int,
)
