package com.quickblox.chat.listeners;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 */
public interface QBSubscriptionListener {
    void subscriptionRequested(int userId);
}
