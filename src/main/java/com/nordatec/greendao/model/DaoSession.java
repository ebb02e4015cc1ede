/*
 * Per-session holder of the seven DAOs. The constructor copies each DaoConfig from DaoMaster's
 * map, gives the copy its own identity scope, builds the DAO on it and registers the DAO under its
 * entity class. Cloning keeps identity caches separate between sessions opened from one DaoMaster,
 * while all DAOs in a session share its database. clear empties every cache without touching
 * stored rows.
 */
package com.nordatec.greendao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig timelineDaoConfig;
    private final DaoConfig clanDaoConfig;
    private final DaoConfig wGProfileDaoConfig;
    private final DaoConfig qbWgUserDaoConfig;
    private final DaoConfig wgQbUserDaoConfig;
    private final DaoConfig qbMsgDaoConfig;
    private final DaoConfig cachedDialogDaoConfig;

    private final TimelineDao timelineDao;
    private final ClanDao clanDao;
    private final WGProfileDao wGProfileDao;
    private final QbWgUserDao qbWgUserDao;
    private final WgQbUserDao wgQbUserDao;
    private final QbMsgDao qbMsgDao;
    private final CachedDialogDao cachedDialogDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone() comes before initIdentityScope so the scope attaches to this session's copy, not
        // to the shared config that other sessions clone. A missing map entry makes get return
        // null, and this line throws.
        timelineDaoConfig = daoConfigMap.get(TimelineDao.class).clone();
        timelineDaoConfig.initIdentityScope(type);

        clanDaoConfig = daoConfigMap.get(ClanDao.class).clone();
        clanDaoConfig.initIdentityScope(type);

        wGProfileDaoConfig = daoConfigMap.get(WGProfileDao.class).clone();
        wGProfileDaoConfig.initIdentityScope(type);

        qbWgUserDaoConfig = daoConfigMap.get(QbWgUserDao.class).clone();
        qbWgUserDaoConfig.initIdentityScope(type);

        wgQbUserDaoConfig = daoConfigMap.get(WgQbUserDao.class).clone();
        wgQbUserDaoConfig.initIdentityScope(type);

        qbMsgDaoConfig = daoConfigMap.get(QbMsgDao.class).clone();
        qbMsgDaoConfig.initIdentityScope(type);

        cachedDialogDaoConfig = daoConfigMap.get(CachedDialogDao.class).clone();
        cachedDialogDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs exist, because each constructor takes its
        // config and this session.
        timelineDao = new TimelineDao(timelineDaoConfig, this);
        clanDao = new ClanDao(clanDaoConfig, this);
        wGProfileDao = new WGProfileDao(wGProfileDaoConfig, this);
        qbWgUserDao = new QbWgUserDao(qbWgUserDaoConfig, this);
        wgQbUserDao = new WgQbUserDao(wgQbUserDaoConfig, this);
        qbMsgDao = new QbMsgDao(qbMsgDaoConfig, this);
        cachedDialogDao = new CachedDialogDao(cachedDialogDaoConfig, this);

        // registerDao maps an entity class to its DAO, so AbstractDaoSession's generic methods
        // such as insert(entity) or load(Class, key) reach the right table.
        registerDao(Timeline.class, timelineDao);
        registerDao(Clan.class, clanDao);
        registerDao(WGProfile.class, wGProfileDao);
        registerDao(QbWgUser.class, qbWgUserDao);
        registerDao(WgQbUser.class, wgQbUserDao);
        registerDao(QbMsg.class, qbMsgDao);
        registerDao(CachedDialog.class, cachedDialogDao);
    }
    
    /**
     * After clear, loads read fresh rows from the database instead of returning cached objects,
     * which matters when rows changed outside this session.
     */
    public void clear() {
        timelineDaoConfig.getIdentityScope().clear();
        clanDaoConfig.getIdentityScope().clear();
        wGProfileDaoConfig.getIdentityScope().clear();
        qbWgUserDaoConfig.getIdentityScope().clear();
        wgQbUserDaoConfig.getIdentityScope().clear();
        qbMsgDaoConfig.getIdentityScope().clear();
        cachedDialogDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the same DAO instance for the life of the session.
     */
    public TimelineDao getTimelineDao() {
        return timelineDao;
    }

    public ClanDao getClanDao() {
        return clanDao;
    }

    public WGProfileDao getWGProfileDao() {
        return wGProfileDao;
    }

    public QbWgUserDao getQbWgUserDao() {
        return qbWgUserDao;
    }

    public WgQbUserDao getWgQbUserDao() {
        return wgQbUserDao;
    }

    public QbMsgDao getQbMsgDao() {
        return qbMsgDao;
    }

    public CachedDialogDao getCachedDialogDao() {
        return cachedDialogDao;
    }

}
