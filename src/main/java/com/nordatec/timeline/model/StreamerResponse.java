/*
 * Response envelope pairing Meta status with a StreamDetailResponse payload; both expose getters
 * only.
 */
package com.nordatec.timeline.model;

public class StreamerResponse {


    private Meta meta;

    private StreamDetailResponse data;

    public Meta getMeta() {
        return meta;
    }

    public StreamDetailResponse getData() {
        return data;
    }

}
