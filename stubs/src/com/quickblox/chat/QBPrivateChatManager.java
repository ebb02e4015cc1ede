package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * private chats of the signed-in user, one an opponent.
 */
public class QBPrivateChatManager extends QBChatManager {
    private final Map<Integer, QBPrivateChat> chats = new HashMap<>();
    private final List<QBPrivateChatManagerListener> listeners = new CopyOnWriteArrayList<>();

    QBPrivateChatManager() {
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.add(listener);
    }

    public synchronized QBPrivateChat getChat(int opponentId) {
        return chats.get(opponentId);
    }

    public QBPrivateChat createChat(int opponentId, QBMessageListener listener) {
        QBPrivateChat chat = chat(opponentId, true);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        return chat;
    }

    public void deleteDialog(String dialogId) throws QBResponseException {
        QBBackend.get().deleteDialog(dialogId);
    }

    /**
     * Returns the chat with that opponent, made now if there is none.
     */
    QBPrivateChat chat(int opponentId, boolean createdLocally) {
        QBPrivateChat chat;
        synchronized (this) {
            chat = chats.get(opponentId);
            if (chat != null) {
                return chat;
            }
            chat = new QBPrivateChat(opponentId);
            chats.put(opponentId, chat);
        }
        for (QBPrivateChatManagerListener listener : listeners) {
            listener.chatCreated(chat, createdLocally);
        }
        return chat;
    }
}
