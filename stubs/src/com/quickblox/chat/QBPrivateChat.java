package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBBackend;

import org.jivesoftware.smack.SmackException.NotConnectedException;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * chat with one opponent.
 */
public class QBPrivateChat extends QBAbstractChat {
    private final int opponentId;

    QBPrivateChat(int opponentId) {
        this.opponentId = opponentId;
    }

    @Override
    void send(QBChatMessage message) throws NotConnectedException {
        QBBackend.get().sendPrivate(QBChatService.getInstance().me(), opponentId, message);
    }

    @Override
    void sendTyping(boolean typing) throws NotConnectedException {
        QBBackend.get().typing(QBChatService.getInstance().me(), opponentId, null, typing);
    }
}
