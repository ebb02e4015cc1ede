package com.quickblox.chat;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * dialog id is that of the message delivered last: its "dialog_id" property, or "null" when it
 * has none.
 */
public abstract class QBChat {
    String dialogId;

    public String getDialogId() {
        return dialogId;
    }
}
