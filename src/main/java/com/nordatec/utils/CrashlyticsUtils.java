/*
 * Static pass-throughs that hand exceptions and prioritized, tagged log messages to Crashlytics;
 * the private constructor prevents instances.
 */
package com.nordatec.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtils {

    public static final String TAG_SEND_AUDIO = "sendAudio";

    private CrashlyticsUtils() {
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Crashlytics.log(priority, tag, msg);
    }
}
