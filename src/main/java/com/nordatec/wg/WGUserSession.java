/*
 * Keeps the signed-in account's credentials, profile, clan and friend lists in memory and mirrors
 * each of them to preferences through PrefHelper. Every getter reads its field lazily from
 * preferences, and every setter writes the field and the preference together. Friend data is three
 * sets of account ids: WG friends, roster friends and a blacklist. getFriends merges them, and the
 * remove and add methods move ids between them. clearCreds resets all of this and clears the chat
 * and dialog caches on sign-out.
 */
package com.nordatec.wg;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.quickblox.users.model.QBUser;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.chat.QbMsgManager;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.GsonHelper;
import com.nordatec.helper.PrefHelper;
import com.nordatec.model.Profile;
import com.nordatec.model.Regions;
import com.nordatec.model.WGClan;
import com.nordatec.quickblox.ChatService;
import com.nordatec.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WGUserSession {

    /**
     * Preference key for the last successful dialogs check; clearCreds resets it to 0L.
     */
    public static final String LAST_DIALOGS_CHECK = "LAST_DIALOGS_SUCCESS_CHECK";
    /**
     * Process-wide instance returned by get(); the null check in get() rebuilds it if this field
     * is ever null.
     */
    private static WGUserSession instanse = new WGUserSession();
    private static final String ACCOUNT_ID = "ACCOUNT_ID";
    private static final String NICKNAME = "NICKNAME";
    private static final String CREATED_AT = "CREATED_AT";
    private static final String REGION = "REGION";
    private static final String TOKEN = "TOKEN";
    private static final String EXPIRE = "EXPIRE";
    private static final String QB_USER_ID = "QB_USER_ID";
    private long accountId;
    private long createdAt;
    private Regions region;
    private String token;
    private String nickname;
    private long expireAt;
    private int signInQbUserId;

    private static final String PROFILE = "Profile";
    private Profile profile;

    /**
     * Synchronized so that concurrent first calls cannot create two sessions.
     */
    public static synchronized WGUserSession get() {
        if (instanse == null) instanse = new WGUserSession();
        return instanse;
    }

    /**
     * Loads the three friend-id sets from preferences up front, so the mutators below find them
     * already loaded if they were saved before.
     */
    public WGUserSession() {
        getBlacklisted();
        getRosterFriends();
        getWGFriends();
    }

    public long getAccountId() {
        // A value below 1 counts as not loaded, so after clearCreds stores 0 every call reads
        // preferences again and gets 0 back.
        if (accountId < 1) accountId = PrefHelper.getLong(ACCOUNT_ID);
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
        PrefHelper.put(ACCOUNT_ID, accountId);
    }

    public long getCreatedAt() {
        if (createdAt < 1) createdAt = PrefHelper.getLong(CREATED_AT);
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
        PrefHelper.put(CREATED_AT, createdAt);
    }


    public String getToken() {
        // A null or empty token triggers a reload, so setToken(null) followed by getToken()
        // returns whatever preferences now hold for TOKEN.
        if (TextUtils.isEmpty(token)) token = PrefHelper.getString(TOKEN);
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        PrefHelper.put(TOKEN, token);
    }

    public long getExpireAt() {
        if (expireAt < 1) expireAt = PrefHelper.getLong(EXPIRE);
        return expireAt;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
        PrefHelper.put(EXPIRE, expireAt);
    }


    public String getNickname() {
        if (TextUtils.isEmpty(nickname)) nickname = PrefHelper.getString(NICKNAME);
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        PrefHelper.put(NICKNAME, nickname);
    }

    public Regions getRegion() {
        // The region is stored as its code string, and Regions.safeValueOf turns it back into a
        // Regions value.
        if (region == null) region = Regions.safeValueOf(PrefHelper.getString(REGION));
        return region;
    }

    public void setRegion(Regions region) {
        this.region = region;
        // A null region is stored as an empty code rather than deleted from preferences.
        String code = "";
        if (region != null) code = region.code();
        PrefHelper.put(REGION, code);
    }

    public void saveCreds(String token, String nickname, long id, long expire) {
        setAccountId(id);
        setNickname(nickname);
        setToken(token);
        setExpireAt(expire);
    }


    /**
     * Each setter here also writes or deletes its preference, so the cleared state persists across
     * restarts. clearBlackListed empties the in-memory sets in place, so references handed out
     * earlier also become empty.
     */
    public void clearCreds() {
        setAccountId(0);
        setNickname(null);
        setToken(null);
        setExpireAt(0);
        setCreatedAt(0);
        setRegion(null);
        setProfile(null);
        clearBlackListed();
        setSignInQbUser(null);
        setClan(null);
        ClanChatManager.get().clear();
        DialogsManager.get().clearCache();
        QbMsgManager.get().clearCache();
        PrefHelper.put(LAST_DIALOGS_CHECK, 0L);
    }

    public void setProfile(Profile profile) {
        // The profile is serialized with Gson before the field is set; passing null stores the
        // serialized form of null.
        String profileAsString = GsonHelper.getString(profile);
        PrefHelper.put(PROFILE, profileAsString);
        this.profile = profile;
    }

    public Profile getProfile() {
        if (null == profile) {
            String profileAsString = PrefHelper.getString(PROFILE);
            // When nothing is stored the field stays null, so the next call reads preferences
            // again.
            if (!StringUtils.isEmpty(profileAsString)) {
                profile = GsonHelper.parse(profileAsString, Profile.class);
            }
        }
        return profile;
    }

    private static final String ROSTER_FRIENDS = "roster_friends";
    private static final String WG_FRIENDS = "wg_friends";
    private static final String BLACKLISTED_FRIENDS = "blacklisted";
    private Set<Long> mRosterFriends;
    private Set<Long> mWGFriends;
    private Set<Long> mBlackListed;

    /**
     * A user counts as signed in only while a non-empty token can be found in memory or in
     * preferences.
     */
    public static boolean isValidUser() {
        return !StringUtils.isEmpty(get().getToken());
    }

    public Set<Long> getRosterFriends() {
        if (null == mRosterFriends) {
            Type listType = new TypeToken<Set<Long>>() {}.getType();
            // Parsing the stored JSON may return null when no set was saved, which is why callers
            // check these sets for null.
            mRosterFriends = GsonHelper.parse(PrefHelper.getString(ROSTER_FRIENDS), listType);
        }
        return mRosterFriends;
    }

    public void setRosterFriends(Set<Long> rosterFriends) {
        mRosterFriends = rosterFriends;
        PrefHelper.put(ROSTER_FRIENDS, GsonHelper.getString(rosterFriends));
    }

    public Set<Long> getBlacklisted() {
        if (null == mBlackListed) {
            Type listType = new TypeToken<Set<Long>>() {}.getType();
            mBlackListed = GsonHelper.parse(PrefHelper.getString(BLACKLISTED_FRIENDS), listType);
        }
        return mBlackListed;
    }

    public void setBlackListed(Set<Long> blackListed) {
        mBlackListed = blackListed;
        PrefHelper.put(BLACKLISTED_FRIENDS, GsonHelper.getString(blackListed));
    }

    public void clearBlackListed() {
        if (mBlackListed != null) mBlackListed.clear();
        if (mRosterFriends != null) mRosterFriends.clear();
        if (mWGFriends != null) mWGFriends.clear();
        PrefHelper.delete(BLACKLISTED_FRIENDS);
        PrefHelper.delete(ROSTER_FRIENDS);
        PrefHelper.delete(WG_FRIENDS);
    }

    public Set<Long> getWGFriends() {
        if (null == mWGFriends) {
            Type listType = new TypeToken<Set<Long>>() {}.getType();
            mWGFriends = GsonHelper.parse(PrefHelper.getString(WG_FRIENDS), listType);
        }
        return mWGFriends;
    }

    public void setWGFriends(Set<Long> wgFriends) {
        mWGFriends = wgFriends;
        PrefHelper.put(WG_FRIENDS, GsonHelper.getString(wgFriends));
    }

    public List<WGProfile> getFriends() {
        return getFriends(null);
    }

    /**
     * Returns the union of WG and roster friends minus the blacklist. For example, WG {1,2},
     * roster {2,3} and blacklist {3} give ids {1,2}, which are passed with the query to
     * WGProfileManager.
     */
    public List<WGProfile> getFriends(String query) {
        Set<Long> ids = new HashSet<>();
        Set<Long> WGFriends = getWGFriends();
        if (WGFriends != null)
            ids.addAll(WGFriends);
        Set<Long> rosterFriends = getRosterFriends();
        if (rosterFriends != null)
            ids.addAll(rosterFriends);
        Set<Long> blackListed = getBlacklisted();
        if (blackListed != null)
            ids.removeAll(blackListed);

        return WGProfileManager.get().getProfiles(ids, query);
    }


    @WorkerThread
    public void removeFromWGFriends(Long accountId) {
        if (mWGFriends != null) {
            mWGFriends.remove(accountId);
        }
        // Persists the set even when it is null, then blacklists the id so getFriends stops
        // returning it through the roster set either.
        PrefHelper.put(WG_FRIENDS, GsonHelper.getString(mWGFriends));
        if (null == mBlackListed) {
            mBlackListed = new HashSet<>();
        }
        mBlackListed.add(accountId);
        // saveBlackList also pushes the blacklist JSON to the chat profile tags, which makes a
        // network call through ChatService; this is why the method is marked @WorkerThread.
        saveBlackList();
    }

    @WorkerThread
    public void removeFromQBFriend(Long accountId, QBUser qbUser) {
        if (mRosterFriends != null) {
            mRosterFriends.remove(accountId);
        }
        // The local set and its preference are updated before the roster removal is requested from
        // ChatService.
        PrefHelper.put(ROSTER_FRIENDS, GsonHelper.getString(mRosterFriends));
        ChatService.getInstance().removeFromRoster(accountId, qbUser);
    }

    public void addFriendToRoster(Long accountId) {
        if (null == mRosterFriends) {
            mRosterFriends = new HashSet<>();
        }
        mRosterFriends.add(accountId);
        PrefHelper.put(ROSTER_FRIENDS, GsonHelper.getString(mRosterFriends));
        // Removes the id from the blacklist only when that set is loaded, and saves it so the
        // change also reaches the chat profile tags.
        if (mBlackListed != null) {
            mBlackListed.remove(accountId);
            saveBlackList();
        }
    }

    /**
     * Writes the blacklist to preferences and sends the same JSON string to
     * ChatService.updateQBProfileTags.
     */
    protected void saveBlackList() {
        String blackListAsString = GsonHelper.getString(mBlackListed);
        PrefHelper.put(BLACKLISTED_FRIENDS, blackListAsString);
        ChatService.getInstance().updateQBProfileTags(blackListAsString);
    }

    public void setSignInQbUser(QBUser singInQbUser) {
        if (singInQbUser != null) {
            // The QuickBlox user's custom data is parsed as a JSON set of ids and replaces the
            // stored blacklist; any Throwable from parsing is caught and the blacklist is left
            // unchanged.
            String extraData = singInQbUser.getCustomData();
            if (!StringUtils.isEmpty(extraData)) {
                try {
                    Type listType = new TypeToken<Set<Long>>() {}.getType();
                    Set<Long> blacklist = GsonHelper.parse(extraData, listType);
                    WGUserSession.get().setBlackListed(blacklist);
                } catch (Throwable th) { }
            }
            // Passing null resets the id to 0 and deletes its preference, which is how clearCreds
            // signs the chat user out.
            signInQbUserId = singInQbUser.getId();
            PrefHelper.put(QB_USER_ID, signInQbUserId);
        } else {
            signInQbUserId = 0;
            PrefHelper.delete(QB_USER_ID);
        }
    }

    public int getSignInUserId() {
        if (signInQbUserId == 0) {
            // The stored id is read only while isValidUser() holds, so without a token this
            // returns 0 even if an old id remains in preferences.
            if (isValidUser()) {
                signInQbUserId = PrefHelper.getInt(QB_USER_ID);
            }
        }
        return signInQbUserId;
    }

    private static final String CLAN = "clan";
    private WGClan clan;

    public void setClan(WGClan clanObj) {
        // Follows the same pattern as setProfile: the clan is serialized, stored under CLAN, then
        // cached; clearCreds passes null here.
        String clanAsString = GsonHelper.getString(clanObj);
        PrefHelper.put(CLAN, clanAsString);
        this.clan = clanObj;
    }

    public WGClan getClan() {
        // An empty stored string leaves the clan null, so the method returns null until setClan
        // stores a non-null clan.
        if (null == clan) {
            String clanAsString = PrefHelper.getString(CLAN);
            if (!StringUtils.isEmpty(clanAsString)) {
                clan = GsonHelper.parse(clanAsString, WGClan.class);
            }

        }
        return clan;
    }

}
