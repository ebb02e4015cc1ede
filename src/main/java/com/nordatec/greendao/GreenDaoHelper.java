/*
 * Process-wide holder of the single DaoSession. The static field builds the helper when the class
 * is first used, which opens or creates the "green-db" SQLite file, and every AbstractDaoManager
 * then takes its session from get(). It also owns the six update action names and a filter that
 * matches all of them.
 */
package com.nordatec.greendao;

import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.nordatec.greendao.model.DaoMaster;
import com.nordatec.greendao.model.DaoSession;
import com.nordatec.helper.ContextHolder;

public class GreenDaoHelper {
    private static GreenDaoHelper instanse = new GreenDaoHelper();
    public static final String ACTION_CLANS_UPDATED = "CLANS_UPDATED";
    public static final String ACTION_TIMELINE_UPDATED = "TIMELINE_UPDATED";
    public static final String ACTION_USERS_UPDATED = "USERS_UPDATED";
    public static final String ACTION_FRIENDS_UPDATED = "FRIENDS_UPDATED";
    public static final String ACTION_MESSAGES_UPDATED = "MESSAGES_UPDATED";
    public static final String ACTION_DIALOGS_UPDATED = "DIALOGS_UPDATED";

    private final DaoSession mDaoSession;

    public static synchronized GreenDaoHelper get() {
        if (instanse == null) {
            instanse = new GreenDaoHelper();
        }
        return instanse;
    }

    public GreenDaoHelper() {
        // ContextHolder must already hold a context, since this runs during class initialisation.
        // getWritableDatabase calls onCreate or onUpgrade as needed and does disk work on the
        // calling thread.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ContextHolder.getContext(), "green-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public static IntentFilter getNotificationsIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLANS_UPDATED);
        filter.addAction(ACTION_TIMELINE_UPDATED);
        filter.addAction(ACTION_USERS_UPDATED);
        filter.addAction(ACTION_FRIENDS_UPDATED);
        filter.addAction(ACTION_MESSAGES_UPDATED);
        filter.addAction(ACTION_DIALOGS_UPDATED);
        return filter;
    }

}
