/*
 * Holds a clan as parsed from JSON, with field names matching the JSON keys, and converts it to
 * the stored Clan entity or to the set of member account ids.
 */
package com.nordatec.model;

import com.nordatec.greendao.model.Clan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WGClan {

    private long clan_id;
    private String color;
    private int members_count;
    private String description_html;
    private String motto;
    private String name;
    private String leader_name;
    private List<Members> members;
    private String old_tag;
    private String tag;
    private String description;
    private long leader_id;
    private Emblems emblems;

    public long getClanId() {
        return clan_id;
    }

    public String getColor() {
        return color;
    }

    public String getTag() {
        return tag;
    }

    public int getMembersCount() {
        return members_count;
    }

    public String getMotto() {
        return motto;
    }

    public String getName() {
        return name;
    }

    /**
     * Copies the emblem URL first, so the emblems data must be present; member count, description,
     * old tag and the members list are not carried over.
     */
    public Clan getAsGreenDaoModel() {
        Clan clan = new Clan();
        clan.setEmblemUrl(getEmblemUrl());
        clan.setId(clan_id);
        clan.setColor(color);
        clan.setLeaderId(leader_id);
        clan.setTag(tag);
        clan.setLeaderName(leader_name);
        clan.setMotto(motto);
        clan.setName(name);
        return clan;
    }

    /**
     * Follows emblems to x256 to wowp, so both nested objects must be present.
     */
    public String getEmblemUrl() {
        return emblems.x256.wowp;
    }

    /**
     * Needs the members list present; an empty list gives an empty set and repeated ids collapse.
     */
    public Set<Long> clanMembersId() {
        Set<Long> result = new HashSet<>();
        for (Members member : members) {
            result.add(member.account_id);
        }
        return result;
    }

    private class Members {
        private long account_id;
        private long joined_at;
        private String account_name;
        private String role_i18n;
        private String role;
    }

    private class Emblems {
        X256 x256;

    }

    private class X256 {
        String wowp;
    }
}
