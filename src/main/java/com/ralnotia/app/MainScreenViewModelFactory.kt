/*
 * Creates the main screen's view model with a saved-state handle, passing along the use cases,
 * highlight color and performance profile captured when the factory is built. The base class
 * supplies the handle for the given owner and default arguments, and create refuses any class that
 * MainScreenViewModel cannot stand in for.
 */
package com.ralnotia.app

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

class MainScreenViewModelFactory(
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
    private val highlightColor: Int,
    private val performanceProfile: UiPerformanceProfile,
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle,
    ): T {
        // The check passes when the requested class is MainScreenViewModel or one of its
        // supertypes, so a request for plain ViewModel also gets this model.
        if (!modelClass.isAssignableFrom(MainScreenViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
        }

        // The cast cannot fail at runtime because the check above proved T is a supertype of
        // MainScreenViewModel; each call builds a new instance that shares the same use case
        // objects.
        return MainScreenViewModel(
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
            highlightColor = highlightColor,
            performanceProfile = performanceProfile,
        ) as T
    }
}
