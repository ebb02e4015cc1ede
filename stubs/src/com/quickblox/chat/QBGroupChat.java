package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): the
 * chat of one room. Messages reach every occupant's chat of the room, the sender's included,
 * whether or not it joined.
 */
public class QBGroupChat extends QBAbstractChat {
    private final String jid;

    QBGroupChat(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void sendMessageWithoutJoin(QBChatMessage message) throws NotConnectedException {
        send(message);
    }

    /**
     * Joining sends no history; it fails for a group the user is no occupant of.
     */
    public void join(DiscussionHistory history, QBEntityCallback<Void> callback) {
        try {
            QBBackend.get().join(QBChatService.getInstance().me(), jid);
            QBBackend.reply(callback, null);
        } catch (NotConnectedException e) {
            QBBackend.fail(callback, new QBResponseException("Not connected"));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    /**
     * The backend keeps no room membership apart from the occupants, so leaving only needs the
     * connection.
     */
    public void leave() throws XMPPException, NotConnectedException {
        QBChatService.getInstance().me();
    }

    @Override
    void send(QBChatMessage message) throws NotConnectedException {
        QBBackend.get().sendGroup(QBChatService.getInstance().me(), jid, message);
    }

    @Override
    void sendTyping(boolean typing) throws NotConnectedException {
        QBBackend.get().typing(QBChatService.getInstance().me(), null, jid, typing);
    }
}
