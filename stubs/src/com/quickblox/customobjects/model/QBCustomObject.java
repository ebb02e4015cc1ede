package com.quickblox.customobjects.model;

import java.util.HashMap;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * field names are those of the seed file (quickblox.json).
 */
public class QBCustomObject {
    private String className;
    private String customObjectId;
    private final HashMap<String, Object> fields = new HashMap<>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public void put(String field, Object value) {
        fields.put(field, value);
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }
}
