/*
 * Holds one immutable snapshot of everything the browse overlay shows: country and channel rows
 * with their version counters, selection indices, overlay text, search state, layout density and
 * loading flags. The companion builds the starting snapshot, which is filled with placeholder rows
 * before any real content exists.
 */
package com.ralnotia.app

/**
 * As a data class, equality and copy cover all twenty-two fields, so two states with the same rows
 * but different version numbers compare unequal.
 */
data class PlayerBrowseUiState(
    val countries: List<CountryRowModel>,
    val countriesVersion: Long,
    val channels: List<ChannelRowModel>,
    val channelsVersion: Long,
    val playbackChannels: List<ChannelRowModel>,
    val browserCountryIndex: Int,
    val browserChannelIndex: Int,
    val currentChannelIndex: Int,
    val overlayTitle: String,
    val overlayHint: String,
    val countryHint: String,
    val isChannelListEmpty: Boolean,
    val searchState: ChannelSearchHelper.State,
    val searchDraft: String,
    val appliedQuery: String,
    val overlayStep: BrowseStep,
    val densityMode: BrowseDensityMode,
    val selectedCountryCode: String,
    val globalSearchActive: Boolean,
    val showLoading: Boolean,
    val showSkeleton: Boolean,
    val isInitialContentReady: Boolean
) {
    companion object {
        /**
         * JvmStatic lets Java callers write PlayerBrowseUiState.loading() without going through
         * Companion.
         */
        @JvmStatic
        fun loading(): PlayerBrowseUiState {
            // Starts with 8 country and 10 channel skeleton rows, with showSkeleton true,
            // showLoading false, isChannelListEmpty true and isInitialContentReady false.
            return PlayerBrowseUiState(
                countries = BrowseUiStateFactory.buildCountrySkeletonRows(8, 0),
                countriesVersion = 0L,
                channels = BrowseUiStateFactory.buildChannelSkeletonRows(10, 0),
                channelsVersion = 0L,
                playbackChannels = emptyList(),
                browserCountryIndex = 0,
                browserChannelIndex = 0,
                currentChannelIndex = 0,
                overlayTitle = "",
                overlayHint = "",
                countryHint = "",
                isChannelListEmpty = true,
                searchState = ChannelSearchHelper.State.IDLE,
                searchDraft = "",
                appliedQuery = "",
                overlayStep = BrowseStep.CATEGORIES,
                densityMode = BrowseDensityMode.TV,
                selectedCountryCode = "",
                globalSearchActive = false,
                showLoading = false,
                showSkeleton = true,
                isInitialContentReady = false
            )
        }
    }
}
