/*
 * Refreshes app config, then the channel catalog, each only when its resource is named or when the
 * set is empty.
 */
package com.ralnotia.app

import java.util.Locale

internal class ContentUpdateRefresh(
    private val model: MainScreenViewModel,
    private val resources: Set<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Names are trimmed and lowercased with Locale.US, and blank entries drop out, so a set
        // holding only blanks counts as empty and refreshes both.
        val normalized = resources
            .mapNotNull { resource ->
                val trimmed = resource.trim()
                if (trimmed.isEmpty()) null else trimmed.lowercase(Locale.US)
            }
            .toSet()
        // An empty resource set means everything changed.
        val requiresAppConfig = normalized.isEmpty() || normalized.contains(AppContentResource.APP_CONFIG)
        val requiresCatalog = normalized.isEmpty() || normalized.contains(AppContentResource.CHANNEL_CATALOG)
        if (requiresAppConfig) {
            // runCatching swallows failures, so a failed config refresh does not stop the catalog
            // refresh.
            runCatching { model.refreshAppConfigUseCase.awaitRefresh(force = false) }
        }
        if (requiresCatalog) {
            runCatching { model.refreshCatalogUseCase.awaitRefresh(force = false) }
        }
    }
}
