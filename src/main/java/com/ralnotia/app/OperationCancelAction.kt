package com.ralnotia.app

/**
 * Действие при отмене операции.
 */
enum class OperationCancelAction {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal values and compareTo results.
     */
    DISMISS,
    EXIT_SCREEN,
}
