package com.quickblox.core.exception;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public class BaseServiceException extends Exception {
}
