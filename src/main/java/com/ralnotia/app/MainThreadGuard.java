/*
 * Throws IllegalStateException when code runs on the wrong thread. It decides by comparing the
 * main Looper with the calling thread's Looper by identity.
 */
package com.ralnotia.app;

import android.os.Looper;

final class MainThreadGuard {

    private MainThreadGuard() {
    }

    static void assertMainThread(String accessTarget) {
        if (!isMainThread(safeMainLooper(), safeCurrentLooper())) {
            throw new IllegalStateException(accessTarget + " must run on the main thread");
        }
    }

    static void assertNotMainThread(String operationTarget) {
        if (isMainThread(safeMainLooper(), safeCurrentLooper())) {
            throw new IllegalStateException(operationTarget + " must not run on the main thread");
        }
    }

    /**
     * If the Looper lookup throws a RuntimeException, this returns null, so isMainThread reports
     * false and the guard does not fail with an unrelated exception.
     */
    private static Looper safeMainLooper() {
        try {
            return Looper.getMainLooper();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Looper safeCurrentLooper() {
        try {
            return Looper.myLooper();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null main Looper never counts as the main thread, so assertMainThread then throws and
     * assertNotMainThread passes.
     */
    static boolean isMainThread(Object mainLooper, Object currentLooper) {
        return mainLooper != null && mainLooper == currentLooper;
    }
}
