package com.ralnotia.app

/**
 * Stable key for one device state update.
 * Escaping the delimiter prevents ambiguous e.g. ["A|B"] + ["C"] vs ["A"] + ["B|C"] collisions.
 */
data class DeviceStateRequest(
    val state: String,
    val channelId: String,
    val channelName: String,
    val playbackState: String,
) {
    /**
     * Four fields always give exactly four pipe-separated segments; for example, state "A|B"
     * becomes "A%7CB|" followed by the escaped channelId.
     */
    fun flightKey(): String = "${escape(state)}|${escape(channelId)}|${escape(channelName)}|${escape(playbackState)}"
    private fun escape(value: String) = value.replace("%", "%25").replace("|", "%7C")
}
