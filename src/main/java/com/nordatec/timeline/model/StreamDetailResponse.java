package com.nordatec.timeline.model;

import java.util.List;

/**
 * Data payload of a stream response: the stream's items.
 */
public class StreamDetailResponse {

    private List<StreamDetails> items;

    public List<StreamDetails> getItems() {
        return items;
    }
}
