/*
 * Returns the config repository's StateFlow directly, adding no mapping, filtering or caching.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.StateFlow

class ObserveAppConfigUseCase(
    private val repository: AppConfigRepository,
) {
    operator fun invoke(): StateFlow<AppConfigSnapshot> = repository.observe()
}
