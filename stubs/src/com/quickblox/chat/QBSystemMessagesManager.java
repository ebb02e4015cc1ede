package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend), which
 * sends no system messages.
 */
public class QBSystemMessagesManager {
    public void addSystemMessageListener(QBSystemMessageListener listener) {
    }
}
