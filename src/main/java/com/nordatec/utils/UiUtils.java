/*
 * Hides the soft keyboard through InputMethodManager. The View and focus-based overloads only
 * resolve a window token and pass it to the IBinder overload. A null argument or a missing focus
 * makes the call do nothing.
 */
package com.nordatec.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {
    private UiUtils() {
    }

    public static void hideKeyboard(@Nullable View view, @Nullable Activity activity) {
        if (activity != null && view != null) {
            hideKeyboard(view.getWindowToken(), activity);
        }
    }

    public static void hideKeyboard(@Nullable IBinder windowToken, @Nullable Activity activity) {
        if (activity != null && windowToken != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                                                                           Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
            imm.hideSoftInputFromWindow(windowToken,
                                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboard(@Nullable Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                hideKeyboard(view.getWindowToken(), activity);
            }
        }
    }
}
