/*
 * Exposes the config repository runtime's initial load and its refresh as suspend calls, each
 * returning a snapshot. The force flag defaults to false.
 */
package com.ralnotia.app

class RefreshAppConfigUseCase(
    private val repository: AppConfigRepository
) {
    suspend fun awaitInitialized(): AppConfigSnapshot {
        return repository.runtime().awaitInitialized()
    }

    suspend fun awaitRefresh(force: Boolean = false): AppConfigSnapshot {
        return repository.runtime().awaitRefresh(force = force)
    }
}
