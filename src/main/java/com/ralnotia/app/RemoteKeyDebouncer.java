/*
 * Drops repeated presses of action keys on a remote: only down events for center, enter, menu and
 * escape are checked, auto-repeats are always suppressed, and a same-key press within the window
 * after the last accepted one is dropped. Each accepted press updates shared state, so events must
 * arrive in order.
 */
package com.ralnotia.app;

import android.view.KeyEvent;

final class RemoteKeyDebouncer {

    private final long debounceWindowMs;
    private int lastAcceptedKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    /**
     * MIN_VALUE means no press has been accepted yet.
     */
    private long lastAcceptedDownAtMs = Long.MIN_VALUE;

    RemoteKeyDebouncer(long debounceWindowMs) {
        this.debounceWindowMs = Math.max(0L, debounceWindowMs);
    }

    boolean shouldSuppress(KeyEvent event) {
        if (event == null) {
            return false;
        }
        return shouldSuppress(event.getKeyCode(), event.getAction(), event.getRepeatCount(), event.getEventTime());
    }

    boolean shouldSuppress(int keyCode, int action, int repeatCount, long eventTimeMs) {
        if (action != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (!isDebouncedActionKey(keyCode)) {
            return false;
        }
        if (repeatCount > 0) {
            return true;
        }
        // With a 300 ms window and ENTER accepted at 1000, ENTER at 1250 is suppressed and at 1301
        // accepted. Suppressed presses keep the anchor, and an earlier timestamp is accepted.
        if (keyCode == lastAcceptedKeyCode
                && lastAcceptedDownAtMs != Long.MIN_VALUE
                && eventTimeMs - lastAcceptedDownAtMs >= 0L
                && eventTimeMs - lastAcceptedDownAtMs <= debounceWindowMs) {
            return true;
        }
        lastAcceptedKeyCode = keyCode;
        lastAcceptedDownAtMs = eventTimeMs;
        return false;
    }

    static boolean isDebouncedActionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }
}
