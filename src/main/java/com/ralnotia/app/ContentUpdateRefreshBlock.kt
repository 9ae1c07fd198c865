/*
 * Refreshes the app config, the channel catalog or both after a content update, choosing by the
 * named resources. The two refreshes run one after the other, and a failure in either one is
 * discarded.
 */
package com.ralnotia.app

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

internal class ContentUpdateRefreshBlock(
    private val resources: Set<String>,
    private val scope: CoroutineScope,
    private val viewModel: PlayerScreenViewModel,
) {
    suspend fun run() {
        // Trimming and lowercasing with a fixed locale make matching ignore case and padding, and
        // blank names are dropped. So a set such as {" ", ""} becomes empty and triggers both
        // refreshes.
        val normalizedResources = resources
            .map { it.trim().lowercase(Locale.US) }
            .filter { it.isNotEmpty() }
            .toSet()
        // An empty resource set means everything was updated.
        val refreshAppConfig = normalizedResources.isEmpty() || AppContentResource.APP_CONFIG in normalizedResources
        val refreshChannels = normalizedResources.isEmpty() || AppContentResource.CHANNEL_CATALOG in normalizedResources

        if (refreshAppConfig) {
            // runCatching discards any exception, so a failed config refresh still lets the
            // catalog refresh run.
            scope.runCatching { viewModel.refreshAppConfigUseCase.awaitRefresh(false) }
        }
        if (refreshChannels) {
            scope.runCatching { viewModel.refreshCatalogUseCase.awaitRefresh(false) }
        }
    }
}
