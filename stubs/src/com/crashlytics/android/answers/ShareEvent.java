package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers Share event.
 */
public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }
}
