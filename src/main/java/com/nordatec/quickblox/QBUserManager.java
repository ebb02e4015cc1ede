/*
 * Caches the two-way mapping between chat user ids and account ids in two local GreenDao tables,
 * one keyed in each direction. Writes go to both tables and then notify listeners through
 * AbstractDaoManager with the action "USERS_UPDATED". Lookups read only the cache. A miss in the
 * chat-to-account direction asks RequestManager to refresh that profile and returns null for now.
 */
package com.nordatec.quickblox;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.quickblox.users.model.QBUser;
import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.QbWgUser;
import com.nordatec.greendao.model.QbWgUserDao;
import com.nordatec.greendao.model.WgQbUser;
import com.nordatec.greendao.model.WgQbUserDao;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.wg.RequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QBUserManager extends AbstractDaoManager {
    /**
     * Created eagerly when the class loads, so get() normally returns this same instance.
     */
    private static QBUserManager instanse = new QBUserManager();

    /**
     * The DAOs are fetched while the object is built, so GreenDaoHelper must already hold a
     * session before the class is first used.
     */
    private QbWgUserDao qbUserDao = GreenDaoHelper.get().getDaoSession().getQbWgUserDao();
    private WgQbUserDao wgProfileDao = GreenDaoHelper.get().getDaoSession().getWgQbUserDao();
    private RequestManager requestManager = RequestManager.get();

    public static synchronized QBUserManager get() {
        if (instanse == null) {
            instanse = new QBUserManager();
        }
        return instanse;
    }

    public void addUser(QBUser user) {
        Pair<QbWgUser, WgQbUser> cacheModel = getCacheModel(user);
        qbUserDao.insertOrReplaceInTx(cacheModel.first);
        wgProfileDao.insertOrReplaceInTx(cacheModel.second);
        // Listeners are notified only after both tables have been written.
        notifyUpdated();
    }

    public void addUsers(Collection<QBUser> users) {
        List<QbWgUser> qbProfiles = new ArrayList<>();
        List<WgQbUser> wgProfiles = new ArrayList<>();

        for (QBUser profile : users) {
            Pair<QbWgUser, WgQbUser> models = getCacheModel(profile);
            qbProfiles.add(models.first);
            wgProfiles.add(models.second);
        }

        wgProfileDao.insertOrReplaceInTx(wgProfiles);
        qbUserDao.insertOrReplaceInTx(qbProfiles);
        notifyUpdated();
    }

    @NonNull
    protected Pair<QbWgUser, WgQbUser> getCacheModel(QBUser profile) {
        Integer qbId = profile.getId();
        // The login text holds the account id, e.g. login "1234" maps chat id 7 to account 1234;
        // for text that is not a number, the result depends on ConvertUtils.parseLong.
        long wgId = ConvertUtils.parseLong(profile.getLogin());
        return new Pair<>(
                new QbWgUser(Long.valueOf(qbId), wgId),
                new WgQbUser(wgId, qbId));
    }

    @Override
    protected String getNotifyAction() {
        return "USERS_UPDATED";
    }

    public Long getWGUserID(Integer qb_user_id) {
        // Null and 0 both mean "no user" and return null without touching the database.
        if (qb_user_id == null || qb_user_id == 0) {
            return null;
        }

        QbWgUser wgUser = qbUserDao.load(qb_user_id.longValue());
        if (wgUser == null) {
            // A cache miss starts a profile refresh but still returns null, so the caller must
            // look again once the users-updated notice arrives.
            requestManager.updateQBProfile(qb_user_id);
        } else {
            return wgUser.getWgId();
        }
        return null;
    }

    public Integer getQBUserID(Long user_id) {
        // No refresh is requested on a miss in this direction; null is returned.
        if (user_id == null || user_id.longValue() == 0) {
            return null;
        }
        WgQbUser qbUser = wgProfileDao.load(user_id);
        if (qbUser != null) {
            return qbUser.getQbId();
        }

        return null;
    }

}
