/*
 * Memoizes browse data derived from a channel catalog in a single entry, keyed by catalog hash and
 * favorites settings. A miss builds country descriptors, per-country TV counts, channel identities
 * and a search index, then replaces the entry; invalidate clears it to force a rebuild.
 */
package com.ralnotia.app

import java.util.concurrent.atomic.AtomicReference

class BrowseDerivedDataCache {

    private data class CacheEntry(val key: String, val data: BrowseDerivedData)

    private val cacheRef = AtomicReference<CacheEntry?>(null)

    fun getOrBuild(
        catalog: ChannelCatalogSnapshot,
        includeFavorites: Boolean,
        favoritesTitle: String
    ): BrowseDerivedData {
        /**
         * Any change in catalog hash or either favorites argument yields a new key and a full
         * rebuild.
         */
        val key = "${catalog.catalogHash}|$includeFavorites|$favoritesTitle"
        val cached = cacheRef.get()
        if (cached != null && cached.key == key) return cached.data

        val countryDescriptors = BrowseUiStateFactory.buildCountries(
            catalog = catalog,
            includeFavorites = includeFavorites,
            favoritesTitle = favoritesTitle
        )
        val allTvChannels = catalog.tvChannels()
        val validTvKeys = LinkedHashSet<String>(allTvChannels.size)
        val baseCountryCounts = LinkedHashMap<String, Int>(countryDescriptors.size)
        // Maps a normalized country code to the first raw descriptor code that produced it.
        val normalizedToRawCode = HashMap<String, String>(countryDescriptors.size)
        for (descriptor in countryDescriptors) {
            val raw = descriptor.code.trim()
            val normalized = BrowseUiStateFactory.normalizeCountryCode(raw)
            if (normalized.isEmpty()) continue
            // Counts are keyed by the trimmed raw code and seeded at 0, so countries without
            // channels still appear.
            baseCountryCounts[raw] = 0
            // When two descriptors share a normalized code, matching channels count toward the
            // first one and the later one stays at 0.
            normalizedToRawCode.putIfAbsent(normalized, raw)
        }
        for (channel in allTvChannels) {
            validTvKeys.add(BrowseStableIds.channelIdentity(channel))
            val normalized = BrowseUiStateFactory.normalizeCountryCode(channel.countryCode)
            // Channels whose country matches no descriptor are left uncounted but are still
            // recorded in validTvKeys.
            val rawCode = normalizedToRawCode[normalized] ?: continue
            baseCountryCounts[rawCode] = (baseCountryCounts[rawCode] ?: 0) + 1
        }

        val globalTvIndex = ChannelSearchIndex(
            catalog.catalogHash,
            allTvChannels.map { ChannelSearchIndexCache.buildEntry(it) }
        )
        val data = BrowseDerivedData(
            key = key,
            countryDescriptors = countryDescriptors,
            allTvChannels = allTvChannels,
            globalTvIndex = globalTvIndex,
            validTvKeys = validTvKeys,
            baseCountryCounts = baseCountryCounts
        )
        cacheRef.set(CacheEntry(key, data))
        return data
    }

    fun invalidate() {
        cacheRef.set(null)
    }
}
