/*
 * Groups the playing channel's identity, list index, window focus and playback state, with a
 * default for each.
 */
package com.ralnotia.app

data class PlayerPlaybackContext(
    val channelId: String = "",
    val channelName: String = "",
    val countryCode: String = "",
    val listCode: String = "",
    val currentChannelIndex: Int = 0,
    val windowFocused: Boolean = true,
    val playbackState: String = "idle"
)
