/*
 * Runs the network side of profile, clan, friend and QuickBlox user syncing. Public entry points
 * mostly start a new Thread and call synchronous helpers. processWGProfiles fetches WG profiles in
 * one comma-joined request, stores them in WGProfileManager and hands their clan ids to
 * processClans, which fetches and stores clans on yet another thread. processQBUsers looks up
 * QuickBlox users by id or login and stores them in QBUserManager. One OkHttpClient is shared by
 * all these threads, and callbacks run on the worker thread rather than the main thread.
 */
package com.nordatec.wg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quickblox.chat.model.QBRosterEntry;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.nordatec.IFail;
import com.nordatec.ISuccess;
import com.nordatec.api.Api;
import com.nordatec.helper.ContextHolder;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.Profile;
import com.nordatec.model.WGClan;
import com.nordatec.model.WGSearch;
import com.nordatec.model.factory.ClanFactory;
import com.nordatec.model.factory.ProfileFactory;
import com.nordatec.model.factory.SearchFactory;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.RosterHelper;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.CrashlyticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RequestManager {
    private static RequestManager instanse = new RequestManager();
    private OkHttpClient mClient = new OkHttpClient();
    
    public static synchronized RequestManager get() {
        if (instanse == null) {
            instanse = new RequestManager();
        }
        return instanse;
    }

    /**
     * The response body is closed unread; only whether the call threw IOException decides the true
     * or false passed to success, which must be non-null.
     */
    public void logout(ISuccess<Boolean> success) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(Api.getLogoutUrl()).build();
                try {
                    mClient.newCall(request).execute().body().close();
                    success.onSuccess(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    success.onSuccess(false);
                }
            }
        }).start();
    }

    public void updateQBProfile(Integer id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Integer> qbUsersIds = new HashSet<>();
                qbUsersIds.add(id);
                updateQBUsersSync(qbUsersIds);
            }
        }).start();
    }

    /**
     * QuickBlox roster ids are resolved to QuickBlox users, whose logins are parsed back into WG
     * ids; those become the session's roster friends and "FRIENDS_UPDATED" is broadcast locally.
     * An empty or missing roster returns before any broadcast, while a failed lookup stores null
     * as the roster friends.
     */
    public void updateFriendsQB() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Collection<QBRosterEntry> roster = RosterHelper.getInstance().getRoster().getEntries();
                if (roster == null || roster.isEmpty()) return;
                Set<Integer> qbFriendsIds = new HashSet<>();
                for (QBRosterEntry entry : roster) {
                    qbFriendsIds.add(entry.getUserId());
                }
                Set<Long> wgFriendsIds = updateQBUsersSync(qbFriendsIds);
                WGUserSession.get().setRosterFriends(wgFriendsIds);
                LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(new Intent("FRIENDS_UPDATED"));
            }
        }).start();
    }

    /**
     * Blocks on the network, so it must run off the main thread. Returns null, not an empty set,
     * when the lookup fails or finds nobody; otherwise it returns the login-derived WG ids after a
     * profile fetch for them has been attempted.
     */
    public Set<Long> updateQBUsersSync(Set<Integer> qbUsersIds) {
        ArrayList<QBUser> qbUsers = processQBUsers(qbUsersIds, new QBAction<Integer>() {
            @Override
            public ArrayList<QBUser> query(Collection<Integer> ids, QBPagedRequestBuilder requestBuilder, Bundle bundle) throws QBResponseException {
                return QBUsers.getUsersByIDs(ids, requestBuilder, bundle);
            }
        });
        Set<Long> wgFriendsIds = null;
        if (qbUsers != null && !qbUsers.isEmpty()) {
            wgFriendsIds = new HashSet<>();
            for (QBUser qbUser : qbUsers) {
                wgFriendsIds.add(ConvertUtils.parseLong(qbUser.getLogin()));
            }
            processWGProfiles(wgFriendsIds);
        }
        return wgFriendsIds;
    }
    
    @WorkerThread
    public void updateProfileInfo(Profile profile) {
        // The clan is fetched first because its member ids feed the friend set built next.
        WGClan clan = updateClan(profile.getClanId());
        Set<Long> wgFriendsIds = extractFriendsIds(profile,clan);

        // Session state is updated even when the set is empty; only the network work is skipped.
        WGUserSession.get().setWGFriends(wgFriendsIds);
        WGUserSession.get().setClan(clan);
        if (!wgFriendsIds.isEmpty()) {
            processWGProfiles(wgFriendsIds);
            // QuickBlox logins are the WG account ids as strings
            processQBUsers(wgFriendsIds, new QBAction<String>() {
                @Override
                public ArrayList<QBUser> query(Collection<String> ids, QBPagedRequestBuilder requestBuilder, Bundle bundle) throws QBResponseException {
                    return QBUsers.getUsersByLogins(ids, requestBuilder, bundle);
                }
            });
        }
    }

    /**
     * Page 1 with a page size equal to the number of ids asks for every match in a single page.
     * Ids of any type are turned into strings first. On QBResponseException it returns null and
     * QBUserManager is left untouched.
     */
    private ArrayList<QBUser> processQBUsers(Set ids, QBAction qbAction) {
        ArrayList<QBUser> qbUsers = null;
        QBPagedRequestBuilder qbUsersRequest = new QBPagedRequestBuilder();
        qbUsersRequest.setPage(1);
        qbUsersRequest.setPerPage(ids.size());
        Set<String> qbUsersIds = new HashSet<>();
        for (Object id : ids) {
            qbUsersIds.add(String.valueOf(id));
        }
        try {
            Bundle bundle = new Bundle();
            qbUsers = qbAction.query(qbUsersIds, qbUsersRequest, bundle);
            QBUserManager.get().addUsers(qbUsers);
        } catch (QBResponseException e) {
            qbUsers = null;
        }
        return qbUsers;
    }

    @WorkerThread
    private WGClan updateClan(long clanId) {
        WGClan clan = null;
        // Non-positive ids mean no clan: null is returned without a request, as it is after an
        // IOException.
        if (clanId > 0) {
            Request clanRequest = new Request.Builder().url(Api.getClanUrl(String.valueOf(clanId))).build();
            try {
                String response = mClient.newCall(clanRequest).execute().body().string();
                BaseModel clanModel = GsonHelper.parse(response, BaseModel.class);
                clan = ClanFactory.parse(clanModel, clanId);
                ClansManager.get().addClan(clan);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return clan;
    }

    /**
     * Union of direct friends, ungrouped friends and clan members, minus the profile's own
     * account. Example: friends {1, 2}, ungrouped {3}, clan members {2, 4, 5} and own id 5 give
     * {1, 2, 3, 4}. When profile.getFriends() is non-null, the set it returns is added to in
     * place.
     */
    private Set<Long> extractFriendsIds(Profile profile, WGClan clan) {
        Set<Long> wgFriendsIds = profile.getFriends();
        if (wgFriendsIds == null) wgFriendsIds = new HashSet<>();

        Set<Long> wgUngroupped = profile.getUngroupedFriends();
        if (wgUngroupped != null) {
            wgFriendsIds.addAll(wgUngroupped);
        }
        if(clan != null && clan.clanMembersId() != null){
            wgFriendsIds.addAll(clan.clanMembersId());
        }
        if(wgFriendsIds.contains(profile.getAccountId())){
            wgFriendsIds.remove(profile.getAccountId());
        }
        return wgFriendsIds;
    }

    @WorkerThread
    private void processWGProfiles(Set<Long> wgIds) {
        // All ids go in one request: {7, 9} becomes "7,9" or "9,7", since HashSet order is
        // unspecified.
        Request request = new Request.Builder().url(Api.getProfileUrl(TextUtils.join(",", wgIds))).build();
        try {
            String response = mClient.newCall(request).execute().body().string();
            BaseModel wgResponse = GsonHelper.parse(response, BaseModel.class);
            Set<Long> clansId = new HashSet<>();
            List<Profile> WGProfiles = ProfileFactory.parse(wgResponse, wgIds);
            // Only positive clan ids are kept, so clanless profiles add no clan request.
            for(Profile profile : WGProfiles){
                if (profile != null && profile.getClanId() > 0 ) {
                    clansId.add(profile.getClanId());
                }
            }
            // Profiles are stored before the clan fetch starts. This method returns without
            // waiting for the clans, and an IOException is only printed.
            WGProfileManager.get().addProfiles(WGProfiles);
            processClans(clansId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void processClans(final Set<Long> clansId){
        // Null or empty input starts no thread; otherwise all clans go in one comma-joined request
        // on a new thread.
        if(clansId == null || clansId.size() == 0 ) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request clanRequest = new Request.Builder().url(Api.getClanUrl(TextUtils.join(",", clansId))).build();
                try {
                    String clanResonse = mClient.newCall(clanRequest).execute().body().string();
                    BaseModel clansModel = GsonHelper.parse(clanResonse, BaseModel.class);
                    List<WGClan> clans = ClanFactory.parse(clansModel, clansId);
                    ClansManager.get().addClans(clans);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
	  public void updateProfile(long WGId, ISuccess<Boolean> success){
          Set<Long> wgIds = new HashSet<>();
          wgIds.add(WGId);
          updateProfilesAsync(wgIds, success);
      }

    /**
     * Fire-and-forget single-id refresh with no callback.
     */
    public void updateProfile(long WGId) {
        updateProfilesAsync(WGId);
    }

    public void updateProfilesAsync(Long wgId) {
        Set<Long> wgIds = new HashSet<>();
        wgIds.add(wgId);
        updateProfilesAsync(wgIds, null);
    }

    /**
     * String ids are parsed to longs on the worker thread. success gets true once
     * processWGProfiles returns, even when its request failed, since that method catches
     * IOException itself.
     */
    public void updateProfilesAsync(final Collection<String> wgIds, final ISuccess<Boolean> success) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Long> actualWGids = new HashSet<>();
                for (String id : wgIds) {
                    actualWGids.add(ConvertUtils.parseLong(id));
                }
                processWGProfiles(actualWGids);

                if (success != null) {
                    success.onSuccess(true);
                }
            }
        }).start();
    }

    /**
     * Runs processWGProfiles on a new thread; a non-null success is told true whenever it returns.
     */
    public void updateProfilesAsync(final Set<Long> wgIds, final ISuccess<Boolean> success) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processWGProfiles(wgIds);
                if (success != null) {
                    success.onSuccess(true);
                }
            }
        }).start();
    }

	/**
	 * On IOException, onFail (if given) receives the exception, the exception is logged, and
	 * onSuccess is not called. No results give onSuccess(null). Otherwise profiles for every
	 * result account are fetched synchronously first, so they are stored before onSuccess sees the
	 * list. onSuccess must be non-null.
	 */
	public void search(final String currentSearchValue, final ISuccess<List<WGSearch>> onSuccess, final IFail onFail) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Request request = new Request.Builder().url(Api.getSearchUrl(currentSearchValue)).build();
				List<WGSearch> wgSearches = null;
                try {
                	String response = mClient.newCall(request).execute().body().string();
                	BaseModel baseModel = GsonHelper.parse(response, BaseModel.class);
                	wgSearches = SearchFactory.parse(baseModel);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (onFail != null) onFail.onFail(e);
                    CrashlyticsUtils.logException(e);
                    return;
                }
                if(wgSearches == null || wgSearches.isEmpty()){
                    onSuccess.onSuccess(null);
                    return;
                }
                
                Set<Long> wgIds = new HashSet<Long>();
				for(WGSearch search : wgSearches){
					wgIds.add(search.getAccountId());
				}
				processWGProfiles(wgIds);
				onSuccess.onSuccess(wgSearches);
			}
		}).start();
	}

    /**
     * Lets processQBUsers share its paging and error handling while the caller picks the lookup,
     * by id or by login. As an inner class, each instance belongs to a RequestManager.
     */
    public abstract class QBAction<T> {
        public abstract ArrayList<QBUser> query(Collection<T> ids, QBPagedRequestBuilder requestBuilder, Bundle bundle) throws QBResponseException;
    }
}
