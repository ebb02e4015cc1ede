package com.quickblox.messages.model;

/**
 * Stand-in for the QuickBlox SDK enum of this name, over the in-memory backend (QBBackend).
 */
public enum QBEnvironment {
    PRODUCTION
}
