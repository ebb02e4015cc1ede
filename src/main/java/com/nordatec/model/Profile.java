/*
 * Carries an account profile parsed from JSON, whose snake_case field names match the JSON keys,
 * and converts it to the stored WGProfile and to sets of friend ids.
 */
package com.nordatec.model;

import com.google.gson.annotations.SerializedName;
import com.nordatec.greendao.model.WGProfile;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Profile implements Serializable {
    private long account_id;
    private long created_at;
    private String nickname;
    private long last_battle_time;
    private long clan_id;
    private String client_language;
    private long global_rating;
    private long logout_at;
    private int QBId;
    /**
     * The JSON key is a Java keyword, so the annotation maps it onto this field.
     */
    @SerializedName("private")
    private Private privateInfo;

    public long getAccountId() {
        return account_id;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public String getNickname() {
        return nickname;
    }

    public long getClanId() {
        return clan_id;
    }

    public int getQBId() {
        return QBId;
    }

    public void setQBId(int QBId) {
        this.QBId = QBId;
    }

    /**
     * Copies only id, nickname and clan id; other fields stay unset in the result.
     */
    public WGProfile getWGProfile() {
        WGProfile result = new WGProfile();
        result.setId(account_id);
        result.setNickname(nickname);
        result.setClanId(clan_id);
        return result;
    }

    /**
     * Returns null, not an empty set, when private info or grouped contacts are absent; otherwise
     * the ungrouped array must be present, and repeated ids collapse.
     */
    public Set<Long> getUngroupedFriends() {
        Set<Long> result = null;
        if (privateInfo != null && privateInfo.grouped_contacts != null) {
            Long[] ungrouped = privateInfo.grouped_contacts.ungrouped;
            result = new HashSet<>();
            for (Long id : ungrouped) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Returns an empty set without private info; with it, the friends array must be present.
     */
    public Set<Long> getFriends() {
        Set<Long> result = new HashSet<>();
        if (privateInfo != null) {
            for (Long id : privateInfo.friends) {
                result.add(id);
            }
        }
        return result;
    }

    class Private {
        Long[] friends;
        GroupedContacts grouped_contacts;


    }

    class GroupedContacts {
        Long[] ungrouped;
    }
}
