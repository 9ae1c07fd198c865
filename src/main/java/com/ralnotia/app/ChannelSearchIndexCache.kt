/*
 * Caches search entries for a channel list, keyed by a 64-bit hash of the channel fields that the
 * entries use. getOrBuild hashes the input and returns the stored index when the hash matches.
 * Otherwise it rebuilds every entry with buildEntry. invalidate resets the stored hash so that the
 * next call rebuilds.
 */
package com.ralnotia.app

class ChannelSearchIndexCache {
    @Volatile
    private var lastSourceHash: Long = Long.MIN_VALUE
    @Volatile
    private var lastIndex: ChannelSearchIndex = ChannelSearchIndex(Long.MIN_VALUE, emptyList())

    @Synchronized
    fun getOrBuild(channels: List<ChannelSnapshot>): ChannelSearchIndex {
        val sourceHash = sourceHash(channels)
        // Identity, name, countryCode, type, stream, youtubeEmbed and logo feed the hash, so
        // entries are rebuilt when one of those changes or after invalidate().
        if (sourceHash == lastSourceHash) return lastIndex

        // Presized to the channel count, this keeps one entry per snapshot in input order,
        // duplicates included.
        val entries = ArrayList<ChannelSearchEntry>(channels.size)
        channels.forEach { snapshot ->
            entries.add(buildEntry(snapshot))
        }
        // Hash and index are set together under the lock, so a later matching call returns the
        // index built from this input.
        lastSourceHash = sourceHash
        lastIndex = ChannelSearchIndex(sourceHash, entries)
        return lastIndex
    }

    @Synchronized
    fun invalidate() {
        lastSourceHash = Long.MIN_VALUE
        lastIndex = ChannelSearchIndex(Long.MIN_VALUE, emptyList())
    }

    companion object {
        @JvmStatic
        fun buildEntry(snapshot: ChannelSnapshot): ChannelSearchEntry {
            val identity = BrowseStableIds.channelIdentity(snapshot)
            val normalizedName = ChannelSearchHelper.normalizeQuery(snapshot.name)
            // compactName is the normalized name without spaces, so "a b" and "ab" get the same
            // compact form.
            return ChannelSearchEntry(
                stableId = BrowseStableIds.stableId64(identity),
                identityKey = identity,
                channelId = snapshot.id,
                displayName = snapshot.name,
                stream = snapshot.stream,
                youtubeEmbed = snapshot.youtubeEmbed,
                countryCode = snapshot.countryCode,
                logo = snapshot.logo,
                type = snapshot.type,
                normalizedName = normalizedName,
                compactName = normalizedName.replace(" ", "")
            )
        }

        // 64-bit FNV-1a over the fields that affect the search index
        @JvmStatic
        fun sourceHash(channels: List<ChannelSnapshot>): Long {
            var hash = -3750763034362895579L
            // The hash depends on channel order, so reordering the same channels produces a new
            // hash and a rebuild.
            channels.forEach { channel ->
                hash = updateHash(hash, BrowseStableIds.channelIdentity(channel))
                hash = updateHash(hash, channel.name)
                hash = updateHash(hash, channel.countryCode)
                hash = updateHash(hash, channel.type)
                hash = updateHash(hash, channel.stream)
                hash = updateHash(hash, channel.youtubeEmbed)
                hash = updateHash(hash, channel.logo)
            }
            return hash
        }

        private fun updateHash(current: Long, value: String): Long {
            var hash = current
            // Each UTF-8 byte is masked to 0..255 before the xor, and the multiplication wraps on
            // Long overflow.
            value.toByteArray(Charsets.UTF_8).forEach { b ->
                hash = hash xor (b.toLong() and 0xFFL)
                hash *= 1099511628211L
            }
            return hash
        }
    }
}
