/*
 * Passes each app config snapshot from a flow, including null, to the view model's reducer as an
 * AppConfigUpdated action.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerAppConfigSnapshotCollector(private val viewModel: PlayerScreenViewModel) :
    FlowCollector<AppConfigSnapshot?> {
    override suspend fun emit(value: AppConfigSnapshot?) {
        viewModel.dispatchReducer(PlayerScreenViewModel.PlayerAction.AppConfigUpdated(value))
    }
}
