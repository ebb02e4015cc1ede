package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public class QBAuth {
    public static void createSession(QBEntityCallback<QBSession> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createSession());
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }
}
