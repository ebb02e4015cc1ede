package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 */
public interface QBPrivateChatManagerListener {
    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
