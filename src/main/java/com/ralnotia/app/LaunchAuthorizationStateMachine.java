/*
 * Decides what to do with a launch request while authorization may be pending, using static
 * functions that return value objects and keep no state of their own. The caller stores the
 * pending request and the in-flight flag, passes them in, and applies the returned decision.
 * onLaunchRequested() decides between launching now and waiting. The grant and reject handlers
 * report what to launch and clear the pending request and the in-flight flag.
 */
package com.ralnotia.app;

import androidx.annotation.Nullable;

final class LaunchAuthorizationStateMachine {

    private LaunchAuthorizationStateMachine() {
    }

    /**
     * Tells the caller whether to launch right away, which request to hold as pending, and whether
     * to begin authorization.
     */
    static final class LaunchRequestResult<T> {
        final T pendingRequest;
        final boolean shouldLaunchImmediately;
        final boolean shouldStartAuthorization;

        LaunchRequestResult(@Nullable T pendingRequest,
                            boolean shouldLaunchImmediately,
                            boolean shouldStartAuthorization) {
            this.pendingRequest = pendingRequest;
            this.shouldLaunchImmediately = shouldLaunchImmediately;
            this.shouldStartAuthorization = shouldStartAuthorization;
        }
    }

    static final class AuthorizationResolution<T> {
        final T launchRequest;
        final T pendingRequest;
        final boolean authorizationInFlight;

        AuthorizationResolution(@Nullable T launchRequest,
                                @Nullable T pendingRequest,
                                boolean authorizationInFlight) {
            this.launchRequest = launchRequest;
            this.pendingRequest = pendingRequest;
            this.authorizationInFlight = authorizationInFlight;
        }
    }

    /**
     * An authorized request launches immediately with nothing pending. Otherwise the given request
     * is returned as the pending one, and authorization starts only when none is already in
     * flight, so two quick requests start it once.
     */
    static <T> LaunchRequestResult<T> onLaunchRequested(@Nullable T launchRequest,
                                                        boolean authorized,
                                                        boolean authorizationInFlight) {
        if (authorized) {
            return new LaunchRequestResult<>(null, true, false);
        }
        return new LaunchRequestResult<>(launchRequest, false, !authorizationInFlight);
    }

    /**
     * The pending request becomes the request to launch, with nothing left pending and no
     * authorization in flight. A null pending request means nothing launches.
     */
    static <T> AuthorizationResolution<T> onAuthorizationGranted(@Nullable T pendingRequest) {
        return new AuthorizationResolution<>(pendingRequest, null, false);
    }

    /**
     * Rejection discards any pending request and clears the in-flight flag without launching.
     */
    static <T> AuthorizationResolution<T> onAuthorizationRejected() {
        return new AuthorizationResolution<>(null, null, false);
    }
}
