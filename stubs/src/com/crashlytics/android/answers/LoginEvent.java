package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers Login event.
 */
public class LoginEvent extends AnswersEvent<LoginEvent> {
}
