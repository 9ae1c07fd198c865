package com.ralnotia.app

/**
 * One-shot effects emitted by PlayerScreenViewModel for PlayerActivity.
 *
 * [ShowError] and [ShowAppConfigUnavailableDialog] carry the message to show. [AwaitEntryAd] asks
 * the screen to show the entry ad, [ReadyForPlayback] lets playback start, [ExitScreen] leaves the
 * screen.
 */
sealed interface PlayerScreenEffect {
  data object AwaitEntryAd : PlayerScreenEffect

  data object ReadyForPlayback : PlayerScreenEffect

  data object ExitScreen : PlayerScreenEffect

  data object ShowSubscriptionManager : PlayerScreenEffect

  data object ShowAdLoading : PlayerScreenEffect

  data class ShowError(val message: String) : PlayerScreenEffect

  data class ShowAppConfigUnavailableDialog(val message: String) : PlayerScreenEffect
}
