/*
 * Derives stable string identities and 64-bit numeric ids for browse items.
 */
package com.ralnotia.app

object BrowseStableIds {
    // 64-bit FNV-1a hash of the UTF-8 bytes; Long.MIN_VALUE is mapped to 0.
    @JvmStatic
    fun stableId64(key: String): Long {
        // Blank keys hash as one sentinel, so all blank keys share an id.
        val safe = if (key.isBlank()) "__blank__" else key
        val bytes = safe.toByteArray(Charsets.UTF_8)
        var hash = -3750763034362895579L
        for (b in bytes) {
            // Masking keeps non-ASCII bytes, which are negative, from sign-extending.
            val v = (b.toLong() and 0xFFL)
            hash = (hash xor v) * 1099511628211L
        }
        return if (hash == Long.MIN_VALUE) 0L else hash
    }

    @JvmStatic
    fun channelIdentity(snapshot: ChannelSnapshot): String {
        // Identity prefers id, then stream, then YouTube embed, and otherwise falls back to name,
        // country and logo; the prefixes keep these kinds apart.
        if (snapshot.id.isNotBlank()) return "id:${snapshot.id.trim()}"
        if (snapshot.stream.isNotBlank()) return "stream:${snapshot.stream.trim()}"
        if (snapshot.youtubeEmbed.isNotBlank()) return "yt:${snapshot.youtubeEmbed.trim()}"
        val name = snapshot.name.trim()
        val cc = snapshot.countryCode.trim()
        val logo = snapshot.logo.trim()
        return "name:$name|country:$cc|logo:$logo"
    }
}
