/*
 * Value object for a new-user push: user IDs and nickname, with type fixed to the newUser tag the
 * listener service matches.
 */
package com.nordatec.gcm;

public class NewUser {

    private long wgId;
    private Integer qbId;
    private String nickname;

    private String type = "newUser";

    public NewUser(long wgId, Integer qbId, String nickname) {
        this.wgId = wgId;
        this.qbId = qbId;
        this.nickname = nickname;
    }

    public long getWgId() {
        return wgId;
    }

    public Integer getQbId() {
        return qbId;
    }

    public String getNickname() {
        return nickname;
    }
}
