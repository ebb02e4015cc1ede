/*
 * Stores WG profiles in the greenDAO profile table and reads them back. Writes notify with the
 * action "USERS_UPDATED". A read that misses starts a background fetch through RequestManager and
 * returns null at once, so the profile shows up only after that fetch stores it. Lookups by
 * QuickBlox id first map to a WG id through QBUserManager.
 */
package com.nordatec.wg;

import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.greendao.model.WGProfileDao;
import com.nordatec.model.Profile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.StringUtils;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class WGProfileManager extends AbstractDaoManager {
	
	private WGProfileDao wgProfileDao = GreenDaoHelper.get().getDaoSession().getWGProfileDao();
	private RequestManager requestManager = RequestManager.get();
	private static WGProfileManager instanse = new WGProfileManager();
	
	public static synchronized WGProfileManager get() {
        if(instanse == null) {
            instanse = new WGProfileManager();
        }
        return instanse;
    }
  
    public void addProfile(Profile wgUser) {
        if (wgUser != null) {
        	WGProfile friend = wgUser.getWGProfile();
            wgProfileDao.insertOrReplaceInTx(friend);
            notifyUpdated();
        }
    }
    
    /**
     * Null entries are skipped and all others are written in one transaction; notifyUpdated runs
     * even when nothing was written.
     */
    public void addProfiles(Collection<Profile> profiles) {
        List<WGProfile> friends = new ArrayList<WGProfile>();
        for(Profile profile : profiles) {
        	if (profile != null) {
            	WGProfile friend = profile.getWGProfile();
                friends.add(friend);
            }
        }
        wgProfileDao.insertOrReplaceInTx(friends);
        notifyUpdated();
    }
    
    public WGProfile getProfile(long id) {
    	WGProfile friend = null;
    	// Id 0 returns null without any fetch.
    	if (id != 0) {
            friend = wgProfileDao.load(id);
            if (friend == null) {
            	requestManager.updateProfile(id);
            }
        }
        return friend;
    }

    public WGProfile getProfile(String wgId) {
        WGProfile wgUser = null;
        if (StringUtils.isEmpty(wgId)) return wgUser;
        wgUser = getProfile(ConvertUtils.parseLong(wgId));
        return wgUser;
    }

    /**
     * A QuickBlox id with no known WG id starts a QuickBlox lookup and returns null; null or 0
     * returns null with no request.
     */
    public WGProfile getProfileByQBId(Integer qbId) {
        WGProfile wgUser = null;
        if (qbId != null && qbId != 0) {
            Long wgId = QBUserManager.get().getWGUserID(qbId);
            if (wgId != null) {
                wgUser = getProfile(wgId);
            } else {
                requestManager.updateQBProfile(qbId);
            }
        }
        return wgUser;
    }

    @Override
    protected String getNotifyAction() {
        return "USERS_UPDATED";
    }

	/**
	 * Returns null for a null or empty id set. Otherwise it returns a lazy list of the stored
	 * profiles with those ids, sorted by nickname ascending. A non-blank pattern narrows this to
	 * nicknames containing it via SQL LIKE, where % or _ in the pattern act as wildcards; a blank
	 * pattern, per StringUtils.isEmpty, applies no filter.
	 */
	public List<WGProfile> getProfiles(Set<Long> friends, String pattern) {
		LazyList<WGProfile> profiles = null;
    	if (friends != null && !friends.isEmpty()) {
			QueryBuilder<WGProfile> query = wgProfileDao.queryBuilder();
			query.where(WGProfileDao.Properties.Id.in(friends));
			if (!StringUtils.isEmpty(pattern)) {
				WhereCondition like = WGProfileDao.Properties.Nickname.like("%" + pattern + "%");
				query.where(like);
			}
			query.orderAsc(WGProfileDao.Properties.Nickname);
			profiles = query.build().listLazy();
		}
		return profiles;
	}

}
