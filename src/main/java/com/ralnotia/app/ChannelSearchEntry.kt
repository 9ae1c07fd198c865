/*
 * Holds one channel's identity, playback and display fields plus two precomputed name variants for
 * searching.
 */
package com.ralnotia.app

data class ChannelSearchEntry(
    val stableId: Long,
    val identityKey: String,
    val channelId: String,
    val displayName: String,
    val stream: String,
    val youtubeEmbed: String,
    val countryCode: String,
    val logo: String,
    val type: String,
    val normalizedName: String,
    val compactName: String,
)
