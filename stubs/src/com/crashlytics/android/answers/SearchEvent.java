package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers Search event.
 */
public class SearchEvent extends AnswersEvent<SearchEvent> {
}
