package com.ralnotia.app

/**
 * UI state for the top-level Player screen.
 */
data class PlayerScreenUiState(
    val isLoading: Boolean = true,
    val loadingMessage: String? = "Loading app configuration...",
    val appConfigSnapshot: AppConfigSnapshot? = null,
    val accessState: SubscriptionManager.DeviceState? = null,
    val browse: PlayerBrowseUiState = PlayerBrowseUiState.loading(),
    val adminPostText: String = "",
    val adminPostUrl: String = "",
    val adminPostButtonLabel: String = "",
    val readyForPlayback: Boolean = false,
    val blockingOperation: CancellableOperationUiState? = null,
)
