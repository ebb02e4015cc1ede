/*
 * Holds one account search result, an account id and nickname, filled by Gson or the two-argument
 * constructor.
 */
package com.nordatec.model;

public class WGSearch {
    private long account_id;
    private String nickname;

    public WGSearch() {
    }

    public WGSearch(long account_id, String nickname) {
        this.account_id = account_id;
        this.nickname = nickname;
    }

    public long getAccountId() {
        return account_id;
    }

    public String getNickname() {
        return nickname;
    }
}
