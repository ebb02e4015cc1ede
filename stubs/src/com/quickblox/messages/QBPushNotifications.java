/*
 * Each callback method here calls the backend on the caller's thread and only then passes the
 * answer on, unlike the SDK's asynchronous calls, which run their requests in the background.
 */
package com.quickblox.messages;

import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 * createEvent blocks; the others answer on the main looper.
 */
public class QBPushNotifications {
    public static void createSubscription(QBSubscription subscription, QBEntityCallback<ArrayList<QBSubscription>> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createSubscription(subscription));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void getSubscriptions(QBEntityCallback<ArrayList<QBSubscription>> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().getSubscriptions());
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void deleteSubscription(int id, QBEntityCallback<Void> callback) {
        try {
            QBBackend.get().deleteSubscription(id);
            QBBackend.reply(callback, null);
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static QBEvent createEvent(QBEvent event) throws QBResponseException {
        return QBBackend.get().createEvent(event);
    }
}
