/*
 * Forwards each app config snapshot, including null, to the model's dispatchReducer as an
 * AppConfigUpdated action.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class AppConfigSnapshotCollector(
    private val model: MainScreenViewModel,
) : FlowCollector<AppConfigSnapshot?> {
    override suspend fun emit(value: AppConfigSnapshot?) {
        model.dispatchReducer(MainScreenViewModel.MainAction.AppConfigUpdated(value))
    }
}
