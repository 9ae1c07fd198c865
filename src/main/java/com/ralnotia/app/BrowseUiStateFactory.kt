/*
 * Turns a catalog snapshot and favorites into the lists, counts and row models the browse UI
 * shows, and holds no mutable state of its own. buildCountries produces the descriptors that later
 * feed buildChannelCounts, buildCountryRows and resolveChannelsForCountry, with an optional
 * favorites entry placed first. Channel rows get zero-padded positions and bold, colored spans
 * over query matches, and skeleton rows stand in as placeholders. Each row list can be reduced to
 * a Long version by an FNV-1a style hash, and resolveUiVersion folds the config hash and current
 * language into the Int stamped on every row built here.
 */
package com.ralnotia.app

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import java.util.Locale

object BrowseUiStateFactory {
    /**
     * Code of the synthetic favorites entry; isFavoritesCode matches it after trimming and
     * ignoring case.
     */
    private const val FAVORITES_CODE = "favorites"
    /**
     * Non-empty blank text given to channel skeleton rows as their display text.
     */
    private const val CHANNEL_PLACEHOLDER_NAME = "          "
    /**
     * A single space used as meta text on country skeleton rows, which also set showMeta to false.
     */
    private const val COUNTRY_PLACEHOLDER_META = " "

    /**
     * One entry in the country list; isFavorites is true only for the synthetic favorites entry
     * built in buildCountries.
     */
    data class CountryDescriptor(
        val code: String,
        val name: String,
        val flag: String,
        val isFavorites: Boolean,
    )

    /**
     * Codes, names and flags are copied from the catalog unchanged, not trimmed or normalized, and
     * keep catalog order after the optional favorites entry.
     */
    fun buildCountries(
        catalog: ChannelCatalogSnapshot,
        includeFavorites: Boolean,
        favoritesTitle: String,
    ): List<CountryDescriptor> {
        val countries = mutableListOf<CountryDescriptor>()
        if (includeFavorites) {
            countries += CountryDescriptor(
                code = FAVORITES_CODE,
                name = favoritesTitle,
                flag = "\u2605",
                isFavorites = true,
            )
        }
        catalog.countries.forEach { country ->
            countries += CountryDescriptor(
                code = country.code,
                name = country.name,
                flag = country.flag,
                isFavorites = false,
            )
        }
        return countries
    }

    /**
     * Keeps the order of favoriteKeys, dropping keys the catalog cannot resolve and channels whose
     * type is not "TV" in any letter case.
     */
    fun buildFavoriteChannels(
        catalog: ChannelCatalogSnapshot,
        favoritesSnapshot: FavoritesSnapshot,
    ): List<ChannelSnapshot> {
        if (favoritesSnapshot.favoriteKeys.isEmpty()) return emptyList()
        return favoritesSnapshot.favoriteKeys.mapNotNull { key ->
            val channel = catalog.findChannelByKey(key) ?: return@mapNotNull null
            if (channel.type.equals("TV", ignoreCase = true)) channel else null
        }
    }

    /**
     * A LinkedHashSet keeps catalog order and collapses channels that share the same identity into
     * one key.
     */
    fun buildValidTvKeys(catalog: ChannelCatalogSnapshot): Set<String> {
        val tvChannels = catalog.tvChannels()
        if (tvChannels.isEmpty()) return emptySet()
        val keys = LinkedHashSet<String>(tvChannels.size)
        for (channel in tvChannels) {
            keys.add(BrowseStableIds.channelIdentity(channel))
        }
        return keys
    }

    /**
     * Starts every descriptor whose trimmed code is non-empty at zero, then adds one per TV
     * channel whose normalized country code matches. For example, descriptor " US " and a channel
     * with code "us" give counts["US"] = 1.
     */
    fun buildChannelCounts(
        countries: List<CountryDescriptor>,
        catalog: ChannelCatalogSnapshot,
        favoritesCount: Int,
    ): Map<String, Int> {
        val counts = LinkedHashMap<String, Int>(countries.size)
        val countryCodeByNormalized = HashMap<String, String>(countries.size)
        countries.forEach { descriptor ->
            val code = descriptor.code.trim()
            val normalized = normalizeCountryCode(code)
            if (!normalized.isEmpty()) {
                counts[code] = 0
                // When two descriptors normalize to the same code, the first one keeps the matches
                // and the later one stays at zero.
                countryCodeByNormalized.putIfAbsent(normalized, code)
            }
        }
        catalog.channels.forEach { channel ->
            if (!channel.type.equals("TV", ignoreCase = true)) return@forEach
            // Channels with no matching descriptor are skipped and never create new keys.
            val country = countryCodeByNormalized[normalizeCountryCode(channel.countryCode)] ?: return@forEach
            counts[country] = (counts[country] ?: 0) + 1
        }
        // The favorites count replaces anything counted from channels, and a negative
        // favoritesCount becomes 0.
        if (counts.containsKey(FAVORITES_CODE)) {
            counts[FAVORITES_CODE] = favoritesCount.coerceAtLeast(0)
        }
        return counts
    }

    /**
     * Reuses counts computed earlier and refreshes only the favorites value. An empty country list
     * yields an empty map even when baseCounts has entries.
     */
    fun buildChannelCounts(
        countries: List<CountryDescriptor>,
        baseCounts: Map<String, Int>,
        favoritesCount: Int,
    ): Map<String, Int> {
        if (countries.isEmpty()) return emptyMap()
        val counts = LinkedHashMap<String, Int>(baseCounts.size + 1)
        counts.putAll(baseCounts)
        // The match ignores case, but the value is always written under the lowercase key.
        if (countries.any { it.code.equals(FAVORITES_CODE, ignoreCase = true) }) {
            counts[FAVORITES_CODE] = favoritesCount.coerceAtLeast(0)
        }
        return counts
    }

    /**
     * The favorites code returns the caller's list as it is; any other code is looked up in the
     * catalog.
     */
    fun resolveChannelsForCountry(
        catalog: ChannelCatalogSnapshot,
        countryCode: String,
        favoriteChannels: List<ChannelSnapshot>,
    ): List<ChannelSnapshot> {
        return if (isFavoritesCode(countryCode)) {
            favoriteChannels
        } else {
            catalog.channelsForCountry(countryCode)
        }
    }

    /**
     * channelCountFormat must accept a single Int argument, since each row formats its count with
     * it using the default locale.
     */
    fun buildCountryRows(
        descriptors: List<CountryDescriptor>,
        counts: Map<String, Int>,
        channelCountFormat: String,
        uiVersion: Int,
    ): List<CountryRowModel> {
        val result = ArrayList<CountryRowModel>(descriptors.size)
        descriptors.forEach { descriptor ->
            // The localized name for the current language, or the catalog name when none exists.
            val displayName = LabelLocalizer.getCountryName(AppLanguageManager.getCurrentLanguageCode(), descriptor.code)
                .ifBlank { descriptor.name }
            // A code missing from counts is shown with a count of 0.
            val countValue = counts[descriptor.code] ?: 0
            // The id is derived only from the code, so a country keeps the same id across rebuilds
            // and language changes.
            val stableId = BrowseStableIds.stableId64("country:${descriptor.code}")
            result += CountryRowModel(
                stableId = stableId,
                code = descriptor.code,
                flagText = descriptor.flag.ifBlank { "\u2022" },
                titleText = displayName,
                metaText = String.format(Locale.getDefault(), channelCountFormat, countValue),
                isFavorites = descriptor.isFavorites,
                isPlaceholder = false,
                showMeta = true,
                backgroundKind = if (descriptor.isFavorites) BrowseRowBackgroundKind.COUNTRY_FAVORITES else BrowseRowBackgroundKind.COUNTRY_CONTENT,
                uiVersion = uiVersion,
            )
        }
        return result
    }

    /**
     * Rows are numbered from 1 in list order, so reordering entries changes every numberLabel
     * after the move.
     */
    fun buildChannelRows(
        entries: List<ChannelSearchEntry>,
        favoriteKeys: Set<String>,
        normalizedQuery: String,
        highlightColor: Int,
        uiVersion: Int,
    ): List<ChannelRowModel> {
        val result = ArrayList<ChannelRowModel>(entries.size)
        entries.forEachIndexed { index, entry ->
            val displayText = buildHighlightedDisplayText(
                displayName = entry.displayName,
                normalizedQuery = normalizedQuery,
                highlightColor = highlightColor,
            )
            // displayTextKey holds the query, so a new query changes the row version even when the
            // name text stays the same.
            result += ChannelRowModel(
                stableId = entry.stableId,
                identityKey = entry.identityKey,
                channelId = entry.channelId,
                displayName = entry.displayName,
                displayText = displayText,
                displayTextKey = normalizedQuery,
                numberLabel = formatNumber(index + 1),
                favoriteVisible = favoriteKeys.contains(entry.identityKey),
                isPlaceholder = false,
                showNumber = true,
                showArrow = true,
                isPlayable = entry.stream.isNotBlank() || entry.youtubeEmbed.isNotBlank(),
                backgroundKind = BrowseRowBackgroundKind.CHANNEL_CONTENT,
                countryCode = entry.countryCode,
                stream = entry.stream,
                youtubeEmbed = entry.youtubeEmbed,
                uiVersion = uiVersion,
            )
        }
        return result
    }

    /**
     * Ids and codes come from the index alone, so the same count gives the same placeholder ids on
     * every call; zero or a negative count gives an empty list.
     */
    fun buildCountrySkeletonRows(
        count: Int,
        uiVersion: Int,
    ): List<CountryRowModel> {
        if (count <= 0) return emptyList()
        val result = ArrayList<CountryRowModel>(count)
        repeat(count) { index ->
            result += CountryRowModel(
                stableId = BrowseStableIds.stableId64("country:skeleton:$index"),
                code = "skeleton:$index",
                flagText = "",
                titleText = "",
                metaText = COUNTRY_PLACEHOLDER_META,
                isFavorites = false,
                isPlaceholder = true,
                showMeta = false,
                backgroundKind = BrowseRowBackgroundKind.COUNTRY_PLACEHOLDER,
                uiVersion = uiVersion,
            )
        }
        return result
    }

    /**
     * Like the country skeletons, ids depend only on the index, and these rows hide the number and
     * arrow and are never playable.
     */
    fun buildChannelSkeletonRows(
        count: Int,
        uiVersion: Int,
    ): List<ChannelRowModel> {
        if (count <= 0) return emptyList()
        val result = ArrayList<ChannelRowModel>(count)
        repeat(count) { index ->
            result += ChannelRowModel(
                stableId = BrowseStableIds.stableId64("channel:skeleton:$index"),
                identityKey = "channel:skeleton:$index",
                channelId = "",
                displayName = "",
                displayText = CHANNEL_PLACEHOLDER_NAME,
                displayTextKey = "skeleton",
                numberLabel = "",
                favoriteVisible = false,
                isPlaceholder = true,
                showNumber = false,
                showArrow = false,
                isPlayable = false,
                backgroundKind = BrowseRowBackgroundKind.CHANNEL_PLACEHOLDER,
                countryCode = "",
                stream = "",
                youtubeEmbed = "",
                uiVersion = uiVersion,
            )
        }
        return result
    }

    /**
     * A null config adds an empty hash, so with language "en" the hashed string is "|en"; the
     * result changes whenever either part changes.
     */
    fun resolveUiVersion(configSnapshot: AppConfigSnapshot?): Int {
        return "${configSnapshot?.configHash.orEmpty()}|${AppLanguageManager.getCurrentLanguageCode().orEmpty()}".hashCode()
    }

    /**
     * Mixes rows in order, so reordering rows changes the version, and an empty list returns the
     * fixed seed.
     */
    fun countryRowsVersion(rows: List<CountryRowModel>): Long {
        var hash = -3750763034362895579L
        rows.forEach { row ->
            hash = hash.updateHash(row.stableId)
            hash = hash.updateHash(row.code)
            hash = hash.updateHash(row.titleText)
            hash = hash.updateHash(row.metaText)
            // The flagText, isFavorites, isPlaceholder and showMeta fields are not mixed in, so
            // changing only these leaves the version unchanged.
            hash = hash.updateHash(row.backgroundKind)
            hash = hash.updateHash(row.uiVersion)
        }
        return hash
    }

    /**
     * Only the plain text of displayText is hashed, so changing highlight color alone does not
     * change the version; countryCode, stream, youtubeEmbed, channelId, showNumber, showArrow and
     * isPlayable are left out.
     */
    fun channelRowsVersion(rows: List<ChannelRowModel>): Long {
        var hash = -3750763034362895579L
        rows.forEach { row ->
            hash = hash.updateHash(row.stableId)
            hash = hash.updateHash(row.identityKey)
            hash = hash.updateHash(row.displayTextKey)
            hash = hash.updateHash(row.displayText.toString())
            hash = hash.updateHash(row.numberLabel)
            // Booleans are mixed as 1 or 0 so they take part in the hash.
            hash = hash.updateHash(if (row.favoriteVisible) 1L else 0L)
            hash = hash.updateHash(if (row.isPlaceholder) 1L else 0L)
            hash = hash.updateHash(row.backgroundKind)
            hash = hash.updateHash(row.uiVersion)
        }
        return hash
    }

    fun resolveText(
        strings: Map<String, String>?,
        key: String,
        fallback: String,
    ): String {
        // Falls back when the map is null, the key is missing or the stored value is blank.
        return strings?.get(key)?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * Null becomes "", and " US " becomes "us"; using Locale.US keeps lowercasing the same
     * whatever the device locale is.
     */
    fun normalizeCountryCode(code: String?): String {
        return code
            ?.trim()
            ?.lowercase(Locale.US)
            .orEmpty()
    }

    fun isFavoritesCode(code: String?): Boolean {
        // A null code gives false because a null receiver is not equal to a non-null string.
        return code?.trim().equals(FAVORITES_CODE, ignoreCase = true)
    }

    fun isGlobalSearchActive(query: String): Boolean {
        // TextUtils.isEmpty also returns true for null, so a query that normalizes to null or ""
        // leaves search off.
        return !TextUtils.isEmpty(ChannelSearchHelper.normalizeQuery(query))
    }

    /**
     * Pads to three digits: 7 becomes "007", 42 becomes "042", and 1234 stays "1234".
     */
    private fun formatNumber(number: Int): String {
        return when {
            number < 10 -> "00$number"
            number < 100 -> "0$number"
            else -> number.toString()
        }
    }

    private fun buildHighlightedDisplayText(
        displayName: String,
        normalizedQuery: String,
        highlightColor: Int,
    ): CharSequence {
        // A blank name or query skips the search for ranges and returns the plain String.
        if (displayName.isBlank() || normalizedQuery.isBlank()) {
            return displayName
        }
        val ranges = ChannelSearchHelper.findHighlightRanges(displayName, normalizedQuery)
        if (ranges.isEmpty()) {
            return displayName
        }
        val spannable = SpannableString(displayName)
        ranges.forEach { range ->
            if (range.start >= 0 && range.end <= displayName.length && range.start < range.end) {
                spannable.setSpan(
                    ForegroundColorSpan(highlightColor),
                    range.start,
                    range.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    range.start,
                    range.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        // The spans are copied into an immutable SpannedString, so the returned text cannot be
        // changed later.
        return SpannedString(spannable)
    }

    // FNV-1a style mixing over the UTF-8 bytes of the value.
    private fun Long.updateHash(value: String): Long {
        var hash = this
        // Masking with 0xff turns each signed byte into 0..255 before the xor, so a byte of -61 is
        // mixed in as 195.
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = hash xor (byte.toLong() and 0xffL)
            hash *= 1099511628211L
        }
        return hash
    }

    private fun Long.updateHash(value: Int): Long {
        // The whole Int, sign-extended to Long, is mixed in one step rather than byte by byte.
        return (this xor value.toLong()) * 1099511628211L
    }

    private fun Long.updateHash(value: Long): Long {
        // A Long value is mixed in one xor and multiply, with no splitting into bytes.
        return (this xor value) * 1099511628211L
    }
}
