/*
 * Plain row object for WGPROFILE with a Long id, a clan id, an Integer qbId and a nickname, all
 * nullable. WGProfileDao fills it from cursor columns in that order and sets the id after insert.
 */
package com.nordatec.greendao.model;

/**
 * Entity mapped to table "WGPROFILE".
 */
public class WGProfile {

    private Long id;
    private Long clanId;
    private Integer qbId;
    private String nickname;

    public WGProfile() {
    }

    public WGProfile(Long id) {
        this.id = id;
    }

    /**
     * WGProfileDao.readEntity builds instances through this constructor. A null argument stands
     * for a NULL column.
     */
    public WGProfile(Long id, Long clanId, Integer qbId, String nickname) {
        this.id = id;
        this.clanId = clanId;
        this.qbId = qbId;
        this.nickname = nickname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getClanId() {
        return clanId;
    }

    public void setClanId(Long clanId) {
        this.clanId = clanId;
    }

    public Integer getQbId() {
        return qbId;
    }

    public void setQbId(Integer qbId) {
        this.qbId = qbId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}
