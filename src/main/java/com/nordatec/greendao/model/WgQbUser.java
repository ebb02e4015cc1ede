/*
 * Plain row object for WG_QB_USER that pairs a Long id with a nullable Integer qbId. It is the
 * counterpart of QbWgUser, with a qbId stored where QbWgUser stores a wgId.
 */
package com.nordatec.greendao.model;

/**
 * Entity mapped to table "WG_QB_USER".
 */
public class WgQbUser {

    private Long id;
    private Integer qbId;

    public WgQbUser() {
    }

    public WgQbUser(Long id) {
        this.id = id;
    }

    public WgQbUser(Long id, Integer qbId) {
        this.id = id;
        this.qbId = qbId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getQbId() {
        return qbId;
    }

    public void setQbId(Integer qbId) {
        this.qbId = qbId;
    }

}
