package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers ContentView event.
 */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }
}
