/*
 * Holds the whole main browsing area as one immutable snapshot: country and channel rows with
 * their version counters, the selection, titles, empty and search state, and loading flags. The
 * companion's loading() builds the first snapshot, made only of placeholder rows, for use before
 * real content exists.
 */
package com.ralnotia.app

/**
 * UI-facing snapshot of the main browsing area.
 */
data class MainBrowseUiState(
        val countries: List<CountryRowModel>,
        val countriesVersion: Long,
        val channels: List<ChannelRowModel>,
        val channelsVersion: Long,
        val selectedCountryCode: String,
        val selectedCountryIndex: Int,
        val selectedChannelIndex: Int,
        val channelsTitle: String,
        val channelsSubtitle: String,
        val emptyText: String,
        val isEmpty: Boolean,
        val searchState: ChannelSearchHelper.State,
        val searchDraft: String,
        val appliedQuery: String,
        val showLoading: Boolean,
        val showSkeleton: Boolean,
        val isInitialContentReady: Boolean,
) {
  companion object {
    /**
     * Makes loading() callable from Java as a static method, without going through Companion.
     */
    @JvmStatic
    fun loading(): MainBrowseUiState {
      // Starts with 8 country and 12 channel skeleton rows at version 0, with showSkeleton on,
      // showLoading off and isInitialContentReady false.
      return MainBrowseUiState(
          countries = BrowseUiStateFactory.buildCountrySkeletonRows(8, 0),
          countriesVersion = 0L,
          channels = BrowseUiStateFactory.buildChannelSkeletonRows(12, 0),
          channelsVersion = 0L,
          selectedCountryCode = "",
          selectedCountryIndex = 0,
          selectedChannelIndex = 0,
          channelsTitle = "",
          channelsSubtitle = "",
          emptyText = "",
          isEmpty = false,
          searchState = ChannelSearchHelper.State.IDLE,
          searchDraft = "",
          appliedQuery = "",
          showLoading = false,
          showSkeleton = true,
          isInitialContentReady = false,
      )
    }
  }
}
