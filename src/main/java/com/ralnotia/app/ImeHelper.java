/*
 * Offers static helpers that show or hide the soft keyboard through InputMethodManager. They also
 * report whether the keyboard is showing, read from the root window insets.
 */
package com.ralnotia.app;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

public final class ImeHelper {

    private ImeHelper() { }

    public static void show(@Nullable EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Sends an implicit show request for the given field. The result of the call is not
            // checked.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(@Nullable View anchor) {
        if (anchor == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) anchor.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard for the window that the anchor view belongs to, identified by its
            // window token.
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
    }

    public static boolean isVisible(@Nullable View anchor, boolean friendlyFallback) {
        // The caller's fallback is returned whenever visibility can't be read: a null or detached
        // anchor, an API level below R (where WindowInsets.Type.ime() is unavailable), or missing
        // insets.
        if (anchor == null || !anchor.isAttachedToWindow() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return friendlyFallback;
        }
        WindowInsets insets = anchor.getRootWindowInsets();
        if (insets == null) {
            return friendlyFallback;
        }
        return insets.isVisible(WindowInsets.Type.ime());
    }
}
