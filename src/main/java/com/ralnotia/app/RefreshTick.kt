package com.ralnotia.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Периодическое обновление конфигурации и каталога без принудительного refresh.
 * Ошибки каждого шага игнорируются.
 */
fun MainScreenViewModel.onRefreshTick() {
    viewModelScope.launch {
        // Each step has its own runCatching, so a failed config refresh still lets the catalog
        // refresh run.
        runCatching { refreshAppConfigUseCase.awaitRefresh(false) }
        runCatching { refreshCatalogUseCase.awaitRefresh(false) }
    }
}
