package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend):
 * values to add to and remove from array fields.
 */
public class QBRequestUpdateBuilder {
    private final Map<String, List<Object>> push = new HashMap<>();
    private final Map<String, List<Object>> pull = new HashMap<>();

    public void pushAll(String field, Object... values) {
        values(push, field).addAll(Arrays.asList(values));
    }

    public void pullAll(String field, Object... values) {
        values(pull, field).addAll(Arrays.asList(values));
    }

    public List<Object> getPushAll(String field) {
        return values(push, field);
    }

    public List<Object> getPullAll(String field) {
        return values(pull, field);
    }

    private static List<Object> values(Map<String, List<Object>> map, String field) {
        List<Object> list = map.get(field);
        if (list == null) {
            list = new ArrayList<>();
            map.put(field, list);
        }
        return list;
    }
}
