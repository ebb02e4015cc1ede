/*
 * Base for data managers that share the one DaoSession held by GreenDaoHelper and, after changing
 * data, send a local broadcast whose action string each subclass supplies through getNotifyAction.
 */
package com.nordatec.greendao;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordatec.greendao.model.DaoSession;
import com.nordatec.helper.ContextHolder;

public abstract class AbstractDaoManager {
    protected final DaoSession mDaoSession;
    protected abstract String getNotifyAction();

    protected AbstractDaoManager() {
        mDaoSession = GreenDaoHelper.get().getDaoSession();
    }

    protected void notifyUpdated() {
        Intent intent = new Intent(getNotifyAction());
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent);
    }
}
