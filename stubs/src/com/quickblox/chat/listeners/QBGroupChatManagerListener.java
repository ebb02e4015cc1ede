package com.quickblox.chat.listeners;

import com.quickblox.chat.QBGroupChat;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 */
public interface QBGroupChatManagerListener {
    void chatCreated(QBGroupChat chat);
}
