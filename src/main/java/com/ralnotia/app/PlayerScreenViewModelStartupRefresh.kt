package com.ralnotia.app

internal suspend fun PlayerScreenViewModel.refreshStartupData() {
    // Config refresh failures are swallowed so the catalog refresh still runs.
    runCatching { refreshAppConfigUseCase.awaitRefresh(force = true) }
    // Best-effort catalog refresh; failures are ignored.
    runCatching { refreshCatalogUseCase.awaitRefresh(force = true) }
}
