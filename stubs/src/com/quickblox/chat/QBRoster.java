package com.quickblox.chat;

import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.model.QBRosterEntry;
import com.quickblox.core.QBBackend;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.NotLoggedInException;
import org.jivesoftware.smack.XMPPException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * contacts of the signed-in user. Requests from others always go to the subscription listener
 * (manual mode); confirming one makes both users contacts of each other.
 */
public class QBRoster {
    public enum SubscriptionMode { manual }

    final QBSubscriptionListener subscriptionListener;
    final List<QBRosterListener> listeners = new CopyOnWriteArrayList<>();

    QBRoster(QBSubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    /**
     * Manual is the only mode.
     */
    public void setSubscriptionMode(SubscriptionMode mode) {
    }

    public void addRosterListener(QBRosterListener listener) {
        listeners.add(listener);
    }

    public QBPresence getPresence(int userId) {
        return QBBackend.get().getPresence(QBChatService.getInstance().user(), userId);
    }

    public Collection<QBRosterEntry> getEntries() {
        return QBBackend.get().getEntries(QBChatService.getInstance().user());
    }

    public boolean contains(int userId) {
        return QBBackend.get().contains(QBChatService.getInstance().user(), userId);
    }

    public void subscribe(int userId) throws NotConnectedException {
        QBBackend.get().subscribe(QBChatService.getInstance().me(), userId);
    }

    /**
     * Removes the contact from both users' rosters. In XMPP, an unsubscribe only cancels this
     * user's subscription to the other's presence and keeps both roster items.
     */
    public void unsubscribe(int userId) throws NotConnectedException {
        QBBackend.get().removeContact(QBChatService.getInstance().me(), userId);
    }

    public void reject(int userId) throws NotConnectedException {
        QBBackend.get().removeContact(QBChatService.getInstance().me(), userId);
    }

    /**
     * The groups argument is ignored, so the entry belongs to no roster group, unlike Smack, which
     * files it under the groups given.
     */
    public void createEntry(int userId, String[] groups) throws XMPPException, NotLoggedInException, NotConnectedException, NoResponseException {
        QBBackend.get().createEntry(QBChatService.getInstance().me(), userId);
    }

    public void confirmSubscription(int userId) throws NotConnectedException, NotLoggedInException, XMPPException, NoResponseException {
        QBBackend.get().confirm(QBChatService.getInstance().me(), userId);
    }
}
