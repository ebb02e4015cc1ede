package com.quickblox.chat;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * chat connection of this device (login, presence, chat managers, roster) and the dialog
 * requests. The backend delivers messages, typing notices and roster events to it while it is
 * logged in.
 */
public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    private static boolean initialized;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private final QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();
    private QBPrivateChatManager privateChatManager;
    private QBGroupChatManager groupChatManager;
    private QBRoster roster;

    private final QBBackend.Client client = new QBBackend.Client() {
        @Override
        public void message(int senderId, String roomJid, QBChatMessage message) {
            // A message for a room that this device has no group chat for is dropped.
            if (roomJid == null) {
                privateChatManager.chat(senderId, false).deliver(message);
            } else {
                QBGroupChat chat = groupChatManager.getGroupChat(roomJid);
                if (chat != null) {
                    chat.deliver(message);
                }
            }
        }

        @Override
        public void typing(int senderId, String roomJid, boolean typing) {
            QBAbstractChat chat = roomJid == null ? privateChatManager.getChat(senderId) : groupChatManager.getGroupChat(roomJid);
            if (chat != null) {
                chat.deliverTyping(senderId, typing);
            }
        }

        @Override
        public void subscriptionRequested(int userId) {
            if (roster != null) {
                roster.subscriptionListener.subscriptionRequested(userId);
            }
        }

        @Override
        public void entriesAdded(Collection<Integer> userIds) {
            for (QBRosterListener listener : rosterListeners()) {
                listener.entriesAdded(userIds);
            }
        }

        @Override
        public void entriesUpdated(Collection<Integer> userIds) {
            for (QBRosterListener listener : rosterListeners()) {
                listener.entriesUpdated(userIds);
            }
        }

        @Override
        public void entriesDeleted(Collection<Integer> userIds) {
            for (QBRosterListener listener : rosterListeners()) {
                listener.entriesDeleted(userIds);
            }
        }

        @Override
        public void presenceChanged(QBPresence presence) {
            for (QBRosterListener listener : rosterListeners()) {
                listener.presenceChanged(presence);
            }
        }
    };

    public static QBChatService getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Ignored: no SDK logging is switched on.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * Only sets the flag; the context is not used and nothing else is set up.
     */
    public static void init(Context context) {
        initialized = true;
    }

    /**
     * The dialog type is ignored, so which dialogs come back rests on the builder alone.
     */
    public static void getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBDialog>> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().getDialogs(builder));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    /**
     * The params bundle is neither read nor filled here.
     */
    public static ArrayList<QBChatMessage> getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        return QBBackend.get().getMessages(dialog.getDialogId(), builder);
    }

    /**
     * Marks the whole dialog as read; the message ids are not looked at.
     */
    public static void markMessagesAsRead(String dialogId, StringifyArrayList<String> messageIds) throws QBResponseException {
        QBBackend.get().markRead(dialogId);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * A login after a logout (or a backend reset) starts with new chat managers; a repeated login
     * keeps the chats and their listeners.
     */
    public void login(QBUser user, QBEntityCallback<QBUser> callback) {
        if (!isLoggedIn()) {
            privateChatManager = new QBPrivateChatManager();
            groupChatManager = new QBGroupChatManager();
        }
        try {
            QBUser result = QBBackend.get().chatLogin(user, client);
            // Listeners get null for the connection, where Smack passes the XMPP connection
            // object.
            for (ConnectionListener listener : connectionListeners) {
                listener.connected(null);
                listener.authenticated(null, false);
            }
            QBBackend.reply(callback, result);
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public void logout(QBEntityCallback<Void> callback) {
        QBBackend.get().chatLogout(client);
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
        // Always reports success, with no check that a login happened.
        QBBackend.reply(callback, null);
    }

    public boolean isLoggedIn() {
        return user() != null;
    }

    /**
     * The interval is ignored: presence is set online once instead of being sent periodically.
     */
    public void startAutoSendPresence(int intervalSeconds) {
        setOnline(true);
    }

    public void stopAutoSendPresence() {
        setOnline(false);
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBMessageStatusesManager getMessageStatusesManager() {
        return messageStatusesManager;
    }

    /**
     * Each call gives a new roster, which from then on gets this device's roster events.
     */
    public QBRoster getRoster(QBRoster.SubscriptionMode mode, QBSubscriptionListener listener) {
        // The subscription mode is ignored.
        roster = new QBRoster(listener);
        return roster;
    }

    /**
     * The QuickBlox id the chat is logged in with, or null.
     */
    Integer user() {
        return QBBackend.get().chatUser(client);
    }

    int me() throws NotConnectedException {
        Integer user = user();
        if (user == null) {
            throw new NotConnectedException();
        }
        return user;
    }

    private void setOnline(boolean online) {
        Integer user = user();
        if (user != null) {
            QBBackend.get().setOnline(user, online);
        }
    }

    private List<QBRosterListener> rosterListeners() {
        return roster == null ? Collections.<QBRosterListener>emptyList() : roster.listeners;
    }
}
