package com.quickblox.chat.exception;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }

    public Object getCondition() {
        return "undefined-condition";
    }
}
