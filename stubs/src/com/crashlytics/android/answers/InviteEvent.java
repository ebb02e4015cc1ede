package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers Invite event.
 */
public class InviteEvent extends AnswersEvent<InviteEvent> {
}
