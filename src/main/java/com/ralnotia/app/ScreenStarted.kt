package com.ralnotia.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Принудительно обновляет config и catalog при старте экрана.
 */
fun MainScreenViewModel.onScreenStarted() {
    viewModelScope.launch {
        // Forced refreshes; a config failure is swallowed and the catalog still refreshes.
        runCatching { refreshAppConfigUseCase.awaitRefresh(true) }
        runCatching { refreshCatalogUseCase.awaitRefresh(true) }
    }
}
