package com.ralnotia.app

import com.ralnotia.app.PlayerScreenViewModel.PlayerAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

internal suspend fun PlayerScreenViewModel.runStartup(playbackContext: PlayerPlaybackContext) {
    // Clear any earlier startup state before marking this run as started.
    dispatchReducer(PlayerAction.ResetStartup)
    dispatchReducer(PlayerAction.SetStarted(true))
    // Only show the loading modal when no app config is available yet.
    if (observeAppConfigUseCase().value == null) {
        dispatchReducer(
            PlayerAction.ShowBlockingOperation(
                stage = OperationStage.APP_CONFIG,
                title = "Loading app configuration...",
                message = "Fetching remote configuration..."
            )
        )
    }
    val configSnapshot = try {
        refreshAppConfigUseCase.awaitInitialized().also {
            // If the coroutine was cancelled during the await, this throws CancellationException
            // inside the try, so the catch below handles it.
            currentCoroutineContext().ensureActive()
        }
    } catch (ex: Exception) {
        // The catch takes every Exception, so cancellation is split out here and never shown as a
        // config error.
        if (ex is CancellationException) {
            handleCancelledOperation(exitScreen = false)
            return
        }
        // Undo the started state before the dialog, so a later startup begins clean.
        dispatchReducer(PlayerAction.ResetStartup)
        _effects.emit(PlayerScreenEffect.ShowAppConfigUnavailableDialog(ex.message ?: "Remote app config unavailable"))
        return
    }
    dispatchReducer(PlayerAction.AppConfigUpdated(configSnapshot))

    dispatchReducer(
        PlayerAction.ShowBlockingOperation(
            stage = OperationStage.AUTHORIZATION,
            title = "Checking access...",
            message = "Authorizing playback for this device..."
        )
    )
    val initialAccess = try {
        awaitAccessState(playbackContext).also {
            currentCoroutineContext().ensureActive()
        }
    } catch (ex: Exception) {
        if (ex is CancellationException) {
            handleCancelledOperation(exitScreen = false)
            return
        }
        dispatchReducer(PlayerAction.ResetStartup)
        _effects.emit(PlayerScreenEffect.ShowError(ex.message ?: "Unable to check access"))
        return
    }

    dispatchReducer(PlayerAction.AccessStateResolved(initialAccess))
    if (!initialAccess.allowed) {
        // Not allowed: notify the payment intent first. The player still goes on to its entry
        // step; it shows the paywall from the published accessState.
        requestPaymentIntentUseCase.awaitNotifyPaymentIntent()
        _effects.emit(PlayerScreenEffect.ShowSubscriptionManager)
    }

    // The entry-ad stage is the only non-blocking one. Startup ends by emitting AwaitEntryAd.
    dispatchReducer(PlayerAction.SetAwaitingAd(true))
    dispatchReducer(
        PlayerAction.ShowBlockingOperation(
            stage = OperationStage.PLAYER_ENTRY_AD,
            title = "Preparing player...",
            message = "Waiting for entry ad...",
            showFallbackLoading = false
        )
    )
    // The reducer applies actions after a hop to the main thread, so the effect waits for the
    // published entry-ad stage: onPlayerEntryAdFinished reads started and awaitingAd from it.
    _uiState.first { it.blockingOperation?.stage == OperationStage.PLAYER_ENTRY_AD }
    _effects.emit(PlayerScreenEffect.AwaitEntryAd)
}
