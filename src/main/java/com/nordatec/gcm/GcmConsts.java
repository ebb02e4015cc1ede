/*
 * Shared constants; EXTRA_GCM_MESSAGE keys the push text in both data bundles and intents.
 */
package com.nordatec.gcm;

public interface GcmConsts {

    String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    String ACTION_NEW_GCM_EVENT = "new-push-event";
    String EXTRA_GCM_MESSAGE="message";
}
