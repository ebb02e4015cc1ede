/*
 * Every log method goes through one private log, so all event types print alike.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Answers analytics: writes each event to the Android log; needs no init.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logShare(ShareEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logInvite(InviteEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    private void log(AnswersEvent<?> event) {
        Log.i("Answers", event.toString());
    }
}
