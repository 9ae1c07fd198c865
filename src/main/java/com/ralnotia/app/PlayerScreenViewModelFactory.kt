/*
 * Builds PlayerScreenViewModel instances for the saved-state ViewModel machinery. The constructor
 * captures the owner, default arguments, every use case and two UI settings. Each create call
 * pairs those shared dependencies with the SavedStateHandle supplied for that key. Every view
 * model made by one factory therefore holds the same use-case instances, while each keeps its own
 * saved state.
 */
package com.ralnotia.app

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

class PlayerScreenViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle?,
    private val observeAppConfigUseCase: ObserveAppConfigUseCase,
    private val refreshAppConfigUseCase: RefreshAppConfigUseCase,
    private val observeCatalogUseCase: ObserveCatalogUseCase,
    private val refreshCatalogUseCase: RefreshCatalogUseCase,
    private val observeFavoritesUseCase: ObserveFavoritesUseCase,
    private val toggleFavoriteUseCase: ToggleFavoriteUseCase,
    private val pruneFavoritesUseCase: PruneFavoritesUseCase,
    private val syncFavoritesUseCase: SyncFavoritesUseCase,
    private val observeAccessStateUseCase: ObserveAccessStateUseCase,
    private val bootstrapAccessUseCase: BootstrapAccessUseCase,
    private val pollAccessStateUseCase: PollAccessStateUseCase,
    private val requestPaymentIntentUseCase: RequestPaymentIntentUseCase,
    private val highlightColor: Int,
    private val performanceProfile: UiPerformanceProfile
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    /**
     * The base factory calls this with a handle restored from the owner's saved-state registry for
     * the given key. Any other class request fails before a view model is built.
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        // The check passes when modelClass is PlayerScreenViewModel or one of its supertypes, such
        // as ViewModel. A subclass of PlayerScreenViewModel is rejected, since the built instance
        // could not be returned as that type.
        if (modelClass.isAssignableFrom(PlayerScreenViewModel::class.java).not()) {
            throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
        }

        val viewModel = PlayerScreenViewModel(
            savedStateHandle = handle,
            observeAppConfigUseCase = observeAppConfigUseCase,
            refreshAppConfigUseCase = refreshAppConfigUseCase,
            observeCatalogUseCase = observeCatalogUseCase,
            refreshCatalogUseCase = refreshCatalogUseCase,
            observeFavoritesUseCase = observeFavoritesUseCase,
            toggleFavoriteUseCase = toggleFavoriteUseCase,
            pruneFavoritesUseCase = pruneFavoritesUseCase,
            syncFavoritesUseCase = syncFavoritesUseCase,
            observeAccessStateUseCase = observeAccessStateUseCase,
            bootstrapAccessUseCase = bootstrapAccessUseCase,
            pollAccessStateUseCase = pollAccessStateUseCase,
            requestPaymentIntentUseCase = requestPaymentIntentUseCase,
            highlightColor = highlightColor,
            performanceProfile = performanceProfile
        )

        // The cast is unchecked because of type erasure. It holds because the check above ensures
        // T is a supertype of PlayerScreenViewModel.
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
