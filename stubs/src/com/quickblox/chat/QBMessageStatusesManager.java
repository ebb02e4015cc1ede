package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend), which
 * sends no delivery or read receipts.
 */
public class QBMessageStatusesManager {
    public void addMessageStatusListener(QBMessageStatusListener listener) {
    }
}
