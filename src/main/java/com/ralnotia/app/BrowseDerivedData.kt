/*
 * Immutable browse data derived from one catalog, tagged with the cache key that built it.
 */
package com.ralnotia.app

data class BrowseDerivedData(
    val key: String,
    val countryDescriptors: List<BrowseUiStateFactory.CountryDescriptor>,
    val allTvChannels: List<ChannelSnapshot>,
    val globalTvIndex: ChannelSearchIndex,
    val validTvKeys: Set<String>,
    val baseCountryCounts: Map<String, Int>
)
