package com.quickblox.core;

/**
 * Stand-in for the QuickBlox SDK interface of this name, over the in-memory backend (QBBackend).
 */
public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
