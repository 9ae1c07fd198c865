/*
 * Returns the channel repository's catalog StateFlow directly, with no mapping or filtering added.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.StateFlow

class ObserveCatalogUseCase(
    private val repository: ChannelRepository,
) {
    operator fun invoke(): StateFlow<ChannelCatalogSnapshot> = repository.observe()
}
