package com.quickblox.chat;

import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend): a
 * chat with its message and typing listeners, to which the backend delivers on the sender's
 * thread.
 */
public abstract class QBAbstractChat extends QBChat {
    private final CopyOnWriteArrayList<QBMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<QBIsTypingListener> typingListeners = new CopyOnWriteArrayList<>();

    abstract void send(QBChatMessage message) throws NotConnectedException;

    abstract void sendTyping(boolean typing) throws NotConnectedException;

    public void sendMessage(QBChatMessage message) throws NotConnectedException {
        send(message);
    }

    public void sendMessage(String body) throws NotConnectedException {
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        send(message);
    }

    public void addMessageListener(QBMessageListener listener) {
        // addIfAbsent keeps a single registration when the same listener is added twice.
        messageListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(QBMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addIsTypingListener(QBIsTypingListener listener) {
        typingListeners.addIfAbsent(listener);
    }

    public void removeIsTypingListener(QBIsTypingListener listener) {
        typingListeners.remove(listener);
    }

    /**
     * Neither typing call throws XMPPException here; only a NotConnectedException from the
     * subclass can pass through.
     */
    public void sendIsTypingNotification() throws XMPPException, NotConnectedException {
        sendTyping(true);
    }

    public void sendStopTypingNotification() throws XMPPException, NotConnectedException {
        sendTyping(false);
    }

    void deliver(QBChatMessage message) {
        dialogId = String.valueOf(message.getProperty("dialog_id"));
        for (QBMessageListener listener : messageListeners) {
            listener.processMessage(this, message);
        }
    }

    void deliverTyping(Integer userId, boolean typing) {
        for (QBIsTypingListener listener : typingListeners) {
            if (typing) {
                listener.processUserIsTyping(this, userId);
            } else {
                listener.processUserStopTyping(this, userId);
            }
        }
    }
}
