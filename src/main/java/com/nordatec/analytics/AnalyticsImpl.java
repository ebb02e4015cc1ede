/*
 * Sends app analytics to Crashlytics Answers behind the IAnalytics interface, through one shared
 * instance. Generic events become content-view events named by their key, with optional string
 * attributes. Share, sign-up, login, invite and search use Answers' dedicated event types, tagged
 * with the region enum name or the search type.
 */
package com.nordatec.analytics;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.nordatec.model.Regions;

import java.util.Map;

public class AnalyticsImpl implements IAnalytics {

    /**
     * Created when the class loads, so get normally returns it without constructing.
     */
    private static IAnalytics instance = new AnalyticsImpl();

    private static final String REGION = "Region";

    private AnalyticsImpl() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized IAnalytics get() {
        if (instance == null) {
            instance = new AnalyticsImpl();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void logEvent(String key) {
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(key));
    }

    @Override
    public void logEvent(String key, Map<String, String> data) {
        ContentViewEvent event;
        // A null map logs nothing, unlike the one-argument overload; an empty map logs the name
        // alone.
        if (data != null) {
            event = new ContentViewEvent();
            event.putContentName(key);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                event.putCustomAttribute(entry.getKey(), entry.getValue());
            }
            Answers.getInstance().logContentView(event);
        }
    }

    @Override
    public void logTimeline() {
        logEvent("Timeline");
    }

    @Override
    public void logShare() {
        Answers.getInstance().logShare(new ShareEvent()
                .putContentName("Share"));
    }

    @Override
    public void logUseMap() {
        logEvent("Map");
    }

    @Override
    public void logUserSignUp(Regions region) {
        // The region is recorded as its enum constant name under the "Region" attribute.
        Answers.getInstance().logSignUp(new SignUpEvent().putCustomAttribute(REGION, region.name()));
    }

    @Override
    public void logUserSignIn(Regions region) {
        Answers.getInstance().logLogin(new LoginEvent().putCustomAttribute(REGION, region.name()));
    }

    @Override
    public void logInvite(Regions region) {
        Answers.getInstance().logInvite(new InviteEvent().putCustomAttribute(REGION, region.name()));
    }

    @Override
    public void logSearch(String type) {
        Answers.getInstance().logSearch(new SearchEvent().putCustomAttribute("Type", type));
    }
}
