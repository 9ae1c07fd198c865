/*
 * Holds what the UI shows for a cancellable operation, tied to requestId, with cancelAction
 * defaulting to DISMISS.
 */
package com.ralnotia.app

data class CancellableOperationUiState(
    val visible: Boolean,
    val title: String,
    val message: String?,
    val stage: OperationStage,
    val cancelEnabled: Boolean,
    val cancelLabel: String,
    val requestId: Long,
    val cancelAction: OperationCancelAction = OperationCancelAction.DISMISS,
)
