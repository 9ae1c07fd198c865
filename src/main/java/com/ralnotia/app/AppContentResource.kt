package com.ralnotia.app

/**
 * Names of the content resources the backend reports as updated (ContentUpdatesSocket). They are
 * the tokens ContentUpdateRefresh and ContentUpdateRefreshBlock compare against.
 */
object AppContentResource {
    const val APP_CONFIG = "app-config"
    const val CHANNEL_CATALOG = "channels"
    const val ADMIN = "admin"
}
