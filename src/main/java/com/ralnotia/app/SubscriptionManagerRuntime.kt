/*
 * Wraps SubscriptionManager's blocking backend calls in coroutine entry points. Each await
 * function builds a string key and hands a block to a CoroutineSingleFlight on AppDataScope's
 * scope. That block passes through serialRunner and reaches owner on the IO dispatcher. The
 * non-suspend variants launch the matching await function on the same scope, then either log
 * failures or deliver results through owner.postCallbackInternal. Favorites, analytics and
 * payment-intent calls return early when owner resolves an empty backend base URL. Post reports
 * return early unless owner judges the current local device state reportable.
 */
package com.ralnotia.app

import android.text.TextUtils
import android.util.Log
import com.ralnotia.app.SubscriptionManager.DeviceState
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no device state of its own; it reads snapshot and localDeviceState from owner and sends
 * all real work back to owner's blocking methods.
 */
internal class SubscriptionManagerRuntime(
    internal val owner: SubscriptionManager,
) {
    companion object {
        private const val BOOTSTRAP_KEY = "subscription/bootstrap"
        private const val PAYMENT_KEY = "subscription/paymentIntent"
        private const val PAYMENT_THROTTLE_MS = 60_000L
        private const val TAG = "RalnoTia.SubscriptionRt"
        /**
         * Request used by fetchRemoteAccessStatus. Its first field is "foreground" and the
         * remaining three are empty strings.
         */
        private val DEFAULT_REQUEST = DeviceStateRequest(
            "foreground",
            "",
            "",
            "",
        )
    }

    /**
     * Flight for operations that yield a DeviceState (bootstrap and remote device state);
     * unitFlight below carries the rest.
     */
    private val deviceStateFlight = CoroutineSingleFlight<String, SubscriptionManager.DeviceState>()
    /**
     * Every key passed here starts with "subscription/" plus an operation segment, so payment,
     * favorites, analytics and post keys stay distinct.
     */
    private val unitFlight = CoroutineSingleFlight<String, Unit>()
    private val serialRunner = SubscriptionSerialRunner()

    /**
     * Uses one constant key, so notifyInstall, bootstrapAccess and direct callers all run under
     * the same flight key.
     */
    suspend fun awaitBootstrapAccess(): SubscriptionManager.DeviceState =
        deviceStateFlight.run(AppDataScope.scope(), BOOTSTRAP_KEY) {
            serialRunner.run(bootstrapStateBlock())
        }

    suspend fun awaitDeviceState(request: DeviceStateRequest): SubscriptionManager.DeviceState =
        deviceStateFlight.run(AppDataScope.scope(), "subscription/deviceState/${request.flightKey()}") {
            // Any Exception from the remote fetch is logged and replaced by owner's
            // backend-unavailable state, so a failed fetch still yields a DeviceState. If the
            // fallback itself throws, that exception reaches the caller.
            try {
                serialRunner.run(deviceStateBlock(request))
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to fetch remote device state", exception)
                serialRunner.run(deviceStateFallbackBlock())
            }
        }

    suspend fun awaitNotifyPaymentIntent() {
        if (TextUtils.isEmpty(owner.resolveBackendBaseUrlInternal())) {
            return
        }

        val requestedAt = owner.snapshot.paymentRequestedAt
        // Throttle check. With requestedAt = 1,000,000 and now = 1,030,000 the gap is 30,000,
        // under 60,000, so the call returns. At now = 1,060,000 the gap equals 60,000 and the
        // request proceeds. A requestedAt of zero or less skips the throttle entirely.
        if (requestedAt > 0 && System.currentTimeMillis() - requestedAt < PAYMENT_THROTTLE_MS) {
            return
        }

        unitFlight.run(AppDataScope.scope(), PAYMENT_KEY) {
            serialRunner.run(paymentIntentBlock())
        }
    }

    suspend fun awaitSyncFavorites(favorites: List<SubscriptionManager.FavoriteEntry>) {
        if (TextUtils.isEmpty(owner.resolveBackendBaseUrlInternal())) {
            return
        }

        // The key depends on list order and contents, so two calls with identical favorites
        // produce the same key.
        val fingerprint = favoritesFingerprint(favorites)
        unitFlight.run(AppDataScope.scope(), "subscription/favorites/$fingerprint") {
            serialRunner.run(favoritesSyncBlock(favorites))
        }
    }

    suspend fun awaitSyncAnalytics(summary: SubscriptionManager.AnalyticsSummary) {
        if (TextUtils.isEmpty(owner.resolveBackendBaseUrlInternal())) {
            return
        }

        val fingerprint = analyticsFingerprint(summary)
        unitFlight.run(AppDataScope.scope(), "subscription/analytics/$fingerprint") {
            serialRunner.run(analyticsSyncBlock(summary))
        }
    }

    suspend fun awaitReportPostImpression(source: String) {
        val currentState = owner.localDeviceState
        if (!owner.isPostReportableInternal(currentState)) {
            return
        }

        // The delivery id is part of the key, so a new post delivery gets a different key from the
        // previous one even for the same source.
        val key = buildPostKey("impression", source, currentState.postDeliveryId)
        unitFlight.run(AppDataScope.scope(), key) {
            serialRunner.run(postImpressionBlock(source))
        }
    }

    suspend fun awaitReportPostClick(source: String) {
        val currentState = owner.localDeviceState
        // A click additionally needs a non-empty postUrl on the current state; an impression does
        // not.
        if (!owner.isPostReportableInternal(currentState) || TextUtils.isEmpty(currentState.postUrl)) {
            return
        }

        val key = buildPostKey("click", source, currentState.postDeliveryId)
        unitFlight.run(AppDataScope.scope(), key) {
            serialRunner.run(postClickBlock(source))
        }
    }

    fun notifyInstall() {
        AppDataScope.scope().launch {
            try {
                // Result is discarded; only the bootstrap call's side effects matter here, and
                // failures are just logged.
                awaitBootstrapAccess()
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to notify backend about installation", exception)
            }
        }
    }

    fun bootstrapAccess(
        callback: SubscriptionManager.Callback<SubscriptionManager.DeviceState>?,
        errorCallback: SubscriptionManager.Callback<Exception>?,
    ) {
        AppDataScope.scope().launch {
            try {
                val state = awaitBootstrapAccess()
                owner.postCallbackInternal(callback, state)
            } catch (exception: Exception) {
                // Failures are delivered to errorCallback instead of being logged.
                owner.postCallbackInternal(errorCallback, exception.toException())
            }
        }
    }

    fun syncFavoritesSnapshot(favorites: List<SubscriptionManager.FavoriteEntry>) {
        AppDataScope.scope().launch {
            try {
                awaitSyncFavorites(favorites)
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to sync favorites snapshot", exception)
            }
        }
    }

    fun syncAnalyticsSnapshot(summary: SubscriptionManager.AnalyticsSummary?) {
        if (summary == null) {
            return
        }

        AppDataScope.scope().launch {
            try {
                awaitSyncAnalytics(summary)
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to sync analytics snapshot", exception)
            }
        }
    }

    fun reportPostImpression(source: String) {
        AppDataScope.scope().launch {
            try {
                awaitReportPostImpression(source)
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to report post impression", exception)
            }
        }
    }

    fun reportPostClick(source: String) {
        AppDataScope.scope().launch {
            try {
                awaitReportPostClick(source)
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to report post click", exception)
            }
        }
    }

    fun fetchRemoteDeviceState(
        request: DeviceStateRequest,
        callback: SubscriptionManager.Callback<SubscriptionManager.DeviceState>?,
    ) {
        AppDataScope.scope().launch {
            // There is no catch here. awaitDeviceState's own fallback is what turns a failed fetch
            // into a state for the callback.
            val state = awaitDeviceState(request)
            owner.postCallbackInternal(callback, state)
        }
    }

    fun fetchRemoteAccessStatus(
        callback: SubscriptionManager.Callback<SubscriptionManager.AccessStatus>?,
    ) {
        // Even with no callback the fetch still runs with DEFAULT_REQUEST, and its result is
        // dropped.
        if (callback == null) {
            fetchRemoteDeviceState(DEFAULT_REQUEST, null)
            return
        }

        AppDataScope.scope().launch {
            val state = awaitDeviceState(DEFAULT_REQUEST)
            // Only the accessStatus field of the fetched state is forwarded.
            owner.postCallbackInternal(callback, state.accessStatus)
        }
    }

    fun notifyPaymentIntent() {
        AppDataScope.scope().launch {
            try {
                awaitNotifyPaymentIntent()
            } catch (exception: Exception) {
                Log.w(TAG, "Failed to notify backend about payment intent", exception)
            }
        }
    }

    private fun favoritesFingerprint(
        favorites: List<SubscriptionManager.FavoriteEntry>,
    ): String = buildString {
        // Entries (7, "News") and (9, "Sport") give "7:News;9:Sport;". An empty list gives an
        // empty string, making the key "subscription/favorites/".
        favorites.forEach { favorite ->
            append(favorite.channelId)
            append(':')
            append(favorite.channelName)
            append(';')
        }
    }

    private fun analyticsFingerprint(
        summary: SubscriptionManager.AnalyticsSummary,
    ): String = buildString {
        // Scalar fields are joined by '|' and followed by one "id:name:minutes;" group per top
        // channel. For example, "5|News|120|90|3|5:News:60;".
        append(summary.lastChannelId)
        append('|')
        append(summary.lastChannelName)
        append('|')
        append(summary.totalWatchMinutes)
        append('|')
        append(summary.totalActiveMinutes)
        append('|')
        append(summary.sessionCount)
        append('|')
        summary.topChannels.forEach { channel ->
            append(channel.channelId)
            append(':')
            append(channel.channelName)
            append(':')
            append(channel.minutes)
            append(';')
        }
    }

    private fun buildPostKey(
        type: String,
        source: String,
        postDeliveryId: String,
    ): String {
        // Only '|' is escaped; for example, source "feed|top" becomes "feed%7Ctop". The parts are
        // then joined with '/'.
        val normalizedSource = source.replace("|", "%7C")
        val normalizedDelivery = postDeliveryId.replace("|", "%7C")
        return "subscription/post/$type/$normalizedSource/$normalizedDelivery"
    }

    // The blocks that the flights above hand to serialRunner; each runs one blocking call on the
    // owner under the IO dispatcher.
    private fun bootstrapStateBlock(): suspend () -> DeviceState = {
        withContext(AppDataScope.ioDispatcher()) {
            owner.bootstrapAccessBlocking()
        }
    }

    private fun deviceStateBlock(request: DeviceStateRequest): suspend () -> DeviceState = {
        withContext(AppDataScope.ioDispatcher()) {
            owner.fetchRemoteDeviceStateBlocking(request)
        }
    }

    private fun deviceStateFallbackBlock(): suspend () -> DeviceState = {
        withContext(AppDataScope.ioDispatcher()) {
            owner.buildBackendUnavailableStateBlocking()
        }
    }

    private fun paymentIntentBlock(): suspend () -> Unit = {
        withContext(AppDataScope.ioDispatcher()) {
            owner.notifyPaymentIntentBlocking()
        }
    }

    /**
     * Favorites, analytics and impression blocks delegate to helper types constructed with this
     * runtime, instead of calling owner directly as the other blocks do.
     */
    private fun favoritesSyncBlock(favorites: List<SubscriptionManager.FavoriteEntry>): suspend () -> Unit =
        { SyncFavoritesSuspend(this, favorites)() }

    private fun analyticsSyncBlock(summary: SubscriptionManager.AnalyticsSummary): suspend () -> Unit =
        { SyncAnalyticsSuspend(this, summary)() }

    private fun postImpressionBlock(source: String): suspend () -> Unit =
        { ReportPostImpressionSuspend(this, source)() }

    private fun postClickBlock(source: String): suspend () -> Unit = {
        withContext(AppDataScope.ioDispatcher()) {
            owner.reportPostClickBlocking(source)
        }
    }

    /**
     * Returns the receiver unchanged when it is already an Exception; otherwise wraps it in an
     * IOException, so the error callback always receives an Exception.
     */
    private fun Throwable.toException(): Exception = this as? Exception ?: IOException(this)
}
