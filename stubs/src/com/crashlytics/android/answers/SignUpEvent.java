package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers SignUp event.
 */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {
}
