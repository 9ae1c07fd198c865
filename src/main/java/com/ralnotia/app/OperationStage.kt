/*
 * Names seven operation stages; reordering the constants changes their ordinals.
 */
package com.ralnotia.app

/**
 * Этап выполняемой операции.
 */
enum class OperationStage {
    APP_CONFIG,
    AUTHORIZATION,
    CATALOG,
    PLAYER_ENTRY_AD,
    PLAYBACK_PREPARE,
    YOUTUBE_RESOLVE,
    REMOTE_ASSET_LOAD,
}
