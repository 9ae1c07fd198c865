/*
 * Bundles the channel search entries with a sourceHash value kept alongside them.
 */
package com.ralnotia.app

data class ChannelSearchIndex(
    val sourceHash: Long,
    val entries: List<ChannelSearchEntry>,
)
