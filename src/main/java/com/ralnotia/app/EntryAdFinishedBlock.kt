/*
 * Handles the end of the entry ad. It shows a blocking catalog stage and waits for the catalog to
 * initialize, then launches a replaceable playback-prepare job that marks playback ready and emits
 * the ready effect. An error resets startup and emits an error message, while cancellation goes to
 * the view model's cancellation handling without leaving the screen.
 */
package com.ralnotia.app

import java.util.concurrent.CancellationException

import com.ralnotia.app.PlayerScreenViewModel.PlayerAction

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class EntryAdFinishedBlock(
    private val viewModel: PlayerScreenViewModel,
) {
    suspend fun run() {
        viewModel.dispatchReducer(
            PlayerAction.ShowBlockingOperation(
                stage = OperationStage.CATALOG,
                title = "Loading channels...",
                message = "Initializing channel catalog...",
            ),
        )
        try {
            viewModel.refreshCatalogUseCase.awaitInitialized()
            // Checked after the wait so that a cancellation arriving during it is raised here and
            // handled as cancellation rather than continuing to playback.
            currentCoroutineContext().ensureActive()
        } catch (error: Exception) {
            // For other errors, a fixed fallback text is used when the exception carries no
            // message.
            if (error !is CancellationException) {
                viewModel.dispatchReducer(PlayerAction.ResetStartup)
                viewModel._effects.emit(PlayerScreenEffect.ShowError(error.message ?: "Channel catalog unavailable"))
                return
            }
            viewModel.handleCancelledOperation(exitScreen = false)
            return
        }

        viewModel.dispatchReducer(PlayerAction.ForceRecompute)
        // The earlier preparation job is cancelled before the new one is stored, so only the
        // latest launch is tracked.
        viewModel.playbackPrepareJob?.cancel()
        viewModel.playbackPrepareJob = viewModel.reducerScope.launch {
            viewModel.effectRunner.run {
                viewModel.dispatchReducer(
                    PlayerAction.ShowBlockingOperation(
                        stage = OperationStage.PLAYBACK_PREPARE,
                        title = "Preparing playback...",
                        message = "Resolving final playback resources...",
                    ),
                )
                // Stops before marking ready if this job was cancelled or replaced in the
                // meantime.
                currentCoroutineContext().ensureActive()
                viewModel.dispatchReducer(PlayerAction.PlaybackReady)
                viewModel._effects.emit(PlayerScreenEffect.ReadyForPlayback)
            }
        }
    }
}
