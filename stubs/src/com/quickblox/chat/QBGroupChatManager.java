/*
 * Keeps one chat per room id; createGroupChat replaces any earlier chat for that id and tells each
 * listener, while dialog create and update go to the shared backend, whose errors reach the
 * callback as failures.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBGroupChatManagerListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestUpdateBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * group chats of the signed-in user, one a room, and the group dialog requests.
 */
public class QBGroupChatManager extends QBChatManager {
    private final Map<String, QBGroupChat> chats = new ConcurrentHashMap<>();
    private final List<QBGroupChatManagerListener> listeners = new CopyOnWriteArrayList<>();

    QBGroupChatManager() {
    }

    public void addGroupChatManagerListener(QBGroupChatManagerListener listener) {
        listeners.add(listener);
    }

    public QBGroupChat getGroupChat(String roomJid) {
        return chats.get(roomJid);
    }

    public QBGroupChat createGroupChat(String roomJid) {
        QBGroupChat chat = new QBGroupChat(roomJid);
        chats.put(roomJid, chat);
        for (QBGroupChatManagerListener listener : listeners) {
            listener.chatCreated(chat);
        }
        return chat;
    }

    public void createDialog(QBDialog dialog, QBEntityCallback<QBDialog> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().createDialog(dialog));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public void updateDialog(QBDialog dialog, QBRequestUpdateBuilder builder, QBEntityCallback<QBDialog> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().updateDialog(dialog, builder));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }
}
