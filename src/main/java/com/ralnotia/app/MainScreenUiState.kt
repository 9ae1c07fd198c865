/*
 * Immutable main-screen state whose defaults describe startup: splash shown, loading message set,
 * no config snapshot, launch unauthorized and browse loading.
 */
package com.ralnotia.app

/**
 * The admin post fields default to empty strings rather than null, unlike the nullable message,
 * snapshot and blocking operation.
 */
data class MainScreenUiState(
    val isLoading: Boolean = true,
    val loadingMessage: String? = "Loading app configuration...",
    val isSplashVisible: Boolean = true,
    val launchAuthorized: Boolean = false,
    val appConfigSnapshot: AppConfigSnapshot? = null,
    val browse: MainBrowseUiState = MainBrowseUiState.loading(),
    val adminPostText: String = "",
    val adminPostUrl: String = "",
    val adminPostButtonLabel: String = "",
    val blockingOperation: CancellableOperationUiState? = null
)
