package com.quickblox.chat.listeners;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 */
public interface QBMessageStatusListener {
    void processMessageDelivered(String messageId, String dialogId, Integer userId);

    void processMessageRead(String messageId, String dialogId, Integer userId);
}
