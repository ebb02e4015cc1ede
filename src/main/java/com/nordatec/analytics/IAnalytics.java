/*
 * Declares the app's analytics calls: a setup hook, named events with optional string attributes,
 * and specific timeline, share, map, sign-up, sign-in, invite and search events.
 */
package com.nordatec.analytics;

import android.content.Context;

import com.nordatec.model.Regions;

import java.util.Map;

public interface IAnalytics {
    void init(Context context);

    void logEvent(String key);

    void logEvent(String key, Map<String, String> data);

    void logTimeline();

    void logShare();

    void logUseMap();

    void logUserSignUp(Regions region);

    void logUserSignIn(Regions region);

    void logInvite(Regions region);

    void logSearch(String type);
}
