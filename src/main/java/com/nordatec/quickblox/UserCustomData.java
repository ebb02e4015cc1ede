/*
 * Serializable holder for a user's avatar URL and the set of account ids they have blacklisted.
 */
package com.nordatec.quickblox;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class UserCustomData implements Serializable {

    private String avatarUrl;

    private Set<Long> blacklisted;

    /**
     * Defaults to an empty string and an empty HashSet, so the getters return non-null values for
     * a default-built object.
     */
    public UserCustomData() {
        avatarUrl = "";
        blacklisted = new HashSet<>();
    }

    /**
     * The set is kept as given, not copied, so later changes by the caller show up here.
     */
    public UserCustomData(String avatar_url, Set<Long> blacklisted) {
        this.avatarUrl = avatar_url;
        this.blacklisted = blacklisted;
    }

    public Set<Long> getBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(Set<Long> blacklisted) {
        this.blacklisted = blacklisted;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
