package com.ralnotia.app

import com.ralnotia.app.SubscriptionManager.DeviceState
import kotlinx.coroutines.withContext

/**
 * Suspending wrappers that run each blocking call on the owner under the IO dispatcher, keeping it
 * off the caller's thread.
 */
internal class SubscriptionManagerRuntime(
    private val owner: SubscriptionManager
) {

    suspend fun awaitBootstrapAccess(): DeviceState = withContext(AppDataScope.ioDispatcher()) {
        owner.bootstrapAccessBlocking()
    }

    suspend fun awaitDeviceState(request: DeviceStateRequest): DeviceState {
        val remote: suspend () -> DeviceState = {
            withContext(AppDataScope.ioDispatcher()) {
                owner.fetchRemoteDeviceStateBlocking(request)
            }
        }
        val fallback: suspend () -> DeviceState = {
            withContext(AppDataScope.ioDispatcher()) {
                owner.buildBackendUnavailableStateBlocking()
            }
        }
        // Falls back to the backend-unavailable state when the remote lookup fails
        return try {
            remote()
        } catch (e: Exception) {
            // The fallback switches to the IO dispatcher itself, because the remote block's
            // context has already been left when its exception arrives.
            fallback()
        }
    }

    suspend fun awaitNotifyPaymentIntent() {
        withContext(AppDataScope.ioDispatcher()) {
            owner.notifyPaymentIntentBlocking()
        }
    }

    suspend fun awaitReportPostClick(source: String) {
        withContext(AppDataScope.ioDispatcher()) {
            owner.reportPostClickBlocking(source)
        }
    }
}
