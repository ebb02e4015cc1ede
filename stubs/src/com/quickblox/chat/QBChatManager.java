package com.quickblox.chat;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public abstract class QBChatManager {
}
