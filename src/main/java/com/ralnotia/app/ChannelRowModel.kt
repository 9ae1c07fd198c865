/*
 * Immutable state for one channel row, combining display text, visibility flags, a background
 * kind, playback sources and a version number.
 */
package com.ralnotia.app

/**
 * Generated equality compares every field, so rows differing only in uiVersion are unequal.
 */
data class ChannelRowModel(
    val stableId: Long,
    val identityKey: String,
    val channelId: String,
    val displayName: String,
    val displayText: CharSequence,
    val displayTextKey: String,
    val numberLabel: String,
    val favoriteVisible: Boolean,
    val isPlaceholder: Boolean,
    val showNumber: Boolean,
    val showArrow: Boolean,
    val isPlayable: Boolean,
    val backgroundKind: Int,
    val countryCode: String,
    val stream: String,
    val youtubeEmbed: String,
    val uiVersion: Int,
)
