package com.quickblox.location.request;

/**
 * Stand-in for the QuickBlox SDK enum of this name, over the in-memory backend (QBBackend).
 */
public enum SortOrder {
    ASCENDING
}
