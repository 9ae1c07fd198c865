/*
 * Turns every emitted channel catalog snapshot into a CatalogUpdated action and hands it to
 * dispatchReducer on the model.
 */
package com.ralnotia.app

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogSnapshotCollector(
    private val model: MainScreenViewModel,
) : FlowCollector<ChannelCatalogSnapshot> {
    override suspend fun emit(value: ChannelCatalogSnapshot) {
        model.dispatchReducer(MainScreenViewModel.MainAction.CatalogUpdated(value))
    }
}
