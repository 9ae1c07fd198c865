/*
 * Resolves access for a playback context and records the result through the reducer. When access
 * is not allowed, it sends the payment-intent notification, then returns the state either way.
 */
package com.ralnotia.app

import com.ralnotia.app.PlayerScreenViewModel.PlayerAction

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class RefreshAccessBlock(
    private val viewModel: PlayerScreenViewModel,
    private val playbackContext: PlayerPlaybackContext,
) {
    suspend fun run(): SubscriptionManager.DeviceState {
        val accessState = viewModel.awaitAccessState(playbackContext)
        // Stops before dispatching if cancelled during the wait.
        currentCoroutineContext().ensureActive()
        viewModel.dispatchReducer(PlayerAction.AccessStateResolved(accessState))
        if (!accessState.allowed) {
            viewModel.requestPaymentIntentUseCase.awaitNotifyPaymentIntent()
        }
        return accessState
    }
}
