/*
 * Value object describing a new group chat for a push. It adds a room ID to the private-chat
 * fields, and type is fixed to the newGroupChat tag the listener service matches.
 */
package com.nordatec.gcm;

public class NewGroup {

    private long wgId;
    private Integer qbId;
    private String nickname;
    private String roomId;
    private String dialogId;

    private String type = "newGroupChat";

    public NewGroup(long wgId, Integer qbId, String dialogId, String roomId, String nickname) {
        this.wgId = wgId;
        this.qbId = qbId;
        this.dialogId = dialogId;
        this.roomId = roomId;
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

    public String getRoomId() {
        return roomId;
    }
}
