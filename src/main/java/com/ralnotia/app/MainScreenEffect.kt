package com.ralnotia.app

/**
 * Effects emitted for the main screen.
 *
 * [ShowLaunchBlockedDialog] carries the blocked device state. [ShowAppConfigUnavailableDialog]
 * and [ShowBackendUnavailableDialog] carry the message to show. [ExitScreen] leaves the screen.
 */
sealed interface MainScreenEffect {
  data class ShowLaunchBlockedDialog(val state: SubscriptionManager.DeviceState) : MainScreenEffect

  data class ShowAppConfigUnavailableDialog(val message: String) :
      MainScreenEffect

  data class ShowBackendUnavailableDialog(val message: String) : MainScreenEffect

  /**
   * A data object is one shared instance with generated equals and toString, fitting an effect
   * without payload.
   */
  data object ExitScreen : MainScreenEffect
}
