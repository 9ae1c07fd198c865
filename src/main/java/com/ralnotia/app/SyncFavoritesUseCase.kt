/*
 * Builds the favorite entries (channel id and name) from the current favorite keys and the channel
 * catalog on the browse compute dispatcher, then passes them to SubscriptionManager. The whole
 * sync is wrapped in this instance's own serialRunner.run.
 */
package com.ralnotia.app

import kotlinx.coroutines.withContext

class SyncFavoritesUseCase(
    private val favoritesManager: FavoritesManager,
    private val subscriptionManager: SubscriptionManager,
    private val channelRepository: ChannelRepository
) {
    private val serialRunner = SubscriptionSerialRunner()

    suspend fun syncCurrentSnapshot(): Unit = serialRunner.run {
        val favoriteEntries = withContext(AppTaskSchedulers.browseComputeDispatcher()) {
            val favoriteKeys = favoritesManager.snapshot.favoriteKeys
            // With no favorites the result is an empty list, which is still sent to
            // syncFavoritesSnapshot rather than skipping the sync.
            if (favoriteKeys.isEmpty()) {
                emptyList()
            } else {
                val currentChannels = channelRepository.snapshot
                // Favorites whose channel is no longer in the catalog are skipped
                favoriteKeys.mapNotNull { favoriteKey ->
                    currentChannels.findChannelByKey(favoriteKey)?.let { channel ->
                        SubscriptionManager.FavoriteEntry(channel.id, channel.name)
                    }
                }
            }
        }
        // Runs after withContext returns, so the snapshot is handed over on the caller's context,
        // not the compute dispatcher.
        subscriptionManager.syncFavoritesSnapshot(favoriteEntries)
    }
}
