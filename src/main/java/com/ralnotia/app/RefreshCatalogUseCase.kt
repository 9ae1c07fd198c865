/*
 * Loads the channel catalog through the repository runtime. Each call first resolves the backend
 * bootstrap config to build a request context. Initial and refresh calls differ in the reason tag
 * they attach, and refresh also passes its force flag.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

class RefreshCatalogUseCase(
    private val repository: ChannelRepository,
    private val appConfigRepository: AppConfigRepository
) {
    /**
     * The startup tag marks the first load and the refresh tag marks later loads. Both travel to
     * the repository inside the request context.
     */
    private val requestReasonInitialized = "startup"
    private val requestReasonRefresh = "refresh"

    suspend fun awaitInitialized(): ChannelCatalogSnapshot {
        val requestContext = buildRequestContext(requestReason = requestReasonInitialized)
        return repository.runtime().awaitInitialized(requestContext)
    }

    suspend fun awaitRefresh(force: Boolean = false): ChannelCatalogSnapshot {
        val requestContext = buildRequestContext(requestReason = requestReasonRefresh)
        return repository.runtime().awaitRefresh(force, requestContext)
    }

    /**
     * The bootstrap is resolved again on every call, so both initial loads and refreshes wait for
     * it before the repository is reached.
     */
    private suspend fun buildRequestContext(requestReason: String): CatalogRequestContext {
        // The blocking resolution runs on the IO dispatcher, never the caller's (main) thread.
        val config = withContext(AppDataScope.ioDispatcher()) {
            try {
                // Any failure is rethrown as IllegalStateException with the cause kept.
                BackendBootstrapResolver.resolveBlocking()
            } catch (exception: Exception) {
                throw IllegalStateException("Failed to resolve backend bootstrap", exception)
            }
        }
        // The channels path is appended directly to the resolved backend base URL.
        val endpoint = "${config.backendBaseUrl}/api/v1/content/channels"
        return CatalogRequestContext(
            channelsUrl = endpoint,
            githubToken = "",
            requestReason = requestReason
        )
    }
}
