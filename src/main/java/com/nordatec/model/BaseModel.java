/*
 * Holds a JSON response envelope: a status, meta with a count, and the data kept raw for a later
 * typed parse.
 */
package com.nordatec.model;

import com.google.gson.JsonElement;

public class BaseModel {
    private String status;

    private class Meta{
        int count;
    }
    private Meta meta;

    private JsonElement data;

    public String getStatus() {
        return status;
    }

    public Meta getMeta() {
        return meta;
    }

    public JsonElement getData() {
        return data;
    }

}
