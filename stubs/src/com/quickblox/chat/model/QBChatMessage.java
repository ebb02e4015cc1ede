package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * backend sets the id, the dialog id, the recipient, and the sender and date when missing.
 */
public class QBChatMessage {
    private String id;
    private String dialogId;
    private String body;
    private final Map<String, String> properties = new HashMap<>();
    private long dateSent;
    private Integer senderId;
    private Integer recipientId;
    private final ArrayList<QBAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Seconds since the epoch.
     */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * The backend sends no delivery or read receipts.
     */
    public void setMarkable(boolean markable) {
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }
}
