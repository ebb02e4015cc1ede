/*
 * Plain row object for QB_WG_USER that pairs a Long id with a nullable Long wgId. QbWgUserDao
 * fills it from cursors and writes the generated id back after insert.
 */
package com.nordatec.greendao.model;

/**
 * Entity mapped to table "QB_WG_USER".
 */
public class QbWgUser {

    private Long id;
    private Long wgId;

    public QbWgUser() {
    }

    public QbWgUser(Long id) {
        this.id = id;
    }

    public QbWgUser(Long id, Long wgId) {
        this.id = id;
        this.wgId = wgId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWgId() {
        return wgId;
    }

    public void setWgId(Long wgId) {
        this.wgId = wgId;
    }

}
