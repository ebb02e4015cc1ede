/*
 * Value object describing a new private chat for a push: user and chat IDs plus a nickname, with
 * type fixed to the tag the listener service dispatches on.
 */
package com.nordatec.gcm;

public class NewChat {

    private long wgId;
    private Integer qbId;
    private String nickname;
    private String dialogId;

    private String type = "newPrivateChat";

    public NewChat(long wgId, Integer qbId, String dialogId, String nickname) {
        this.wgId = wgId;
        this.qbId = qbId;
        this.dialogId = dialogId;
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
