package com.quickblox.core;

import android.content.Context;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * backend serves one application, so the keys are not checked; the context is kept for push
 * delivery.
 */
public class QBSettings {
    private static final QBSettings instance = new QBSettings();

    public static QBSettings getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String authKey, String authSecret) {
        QBBackend.get().setContext(context.getApplicationContext());
    }

    public void setAccountKey(String accountKey) {
    }
}
