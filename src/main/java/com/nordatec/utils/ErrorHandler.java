/*
 * Maps error conditions to user-facing string resources: a table keyed by exact QB error message
 * text, plus a handler that shows the no-network toast for host-resolution failures.
 */
package com.nordatec.utils;

import android.os.Handler;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.nordatec.R;
import com.nordatec.helper.ContextHolder;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ErrorHandler {

    private static Map<String, Integer> sQBError = new HashMap<>();
    static {
        sQBError.put("Connection failed. Please check your internet connection.", R.string.no_network);
    }

    /**
     * Matches the whole message exactly; any other text, or null, returns 0, which is not a valid
     * resource id.
     */
    public static @StringRes int getStringResIdByQBMessage(String qbErrorMessage) {
        Integer resId = sQBError.get(qbErrorMessage);
        return resId == null ? 0 : resId;
    }

    public static void processError(Throwable e, Handler handler) {
        // Only e's direct cause is tested; e itself and deeper causes are not, and any other error
        // is ignored.
        if (e != null && e.getCause() instanceof UnknownHostException) {
            // Posting runs the toast on the handler's thread, so callers on other threads hand it
            // over through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ContextHolder.getContext().getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
