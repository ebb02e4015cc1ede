package com.quickblox.chat.listeners;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 * The first argument is the chat the notice arrived on.
 */
public interface QBIsTypingListener {
    void processUserIsTyping(Object chat, Integer userId);

    void processUserStopTyping(Object chat, Integer userId);
}
