/*
 * The callback methods do their backend work on the caller's thread and only hand the answer over
 * afterwards, unlike the SDK's asynchronous calls, which run their requests off that thread.
 */
package com.quickblox.users;

import android.os.Bundle;

import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * methods with a Bundle block; the others answer on the main looper.
 */
public class QBUsers {
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().signIn(user));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void signUpSignInTask(QBUser user, QBEntityCallback<QBUser> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().signUp(user));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void updateUser(QBUser user, QBEntityCallback<QBUser> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().updateUser(user));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder, QBEntityCallback<ArrayList<QBUser>> callback) {
        try {
            QBBackend.reply(callback, getUsersByIDs(ids, builder, (Bundle) null));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }

    /**
     * The elements are matched by their String form, so a collection of ids as strings works too.
     */
    public static ArrayList<QBUser> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder, Bundle params) throws QBResponseException {
        return QBBackend.get().getUsers(ids, false, builder);
    }

    public static ArrayList<QBUser> getUsersByLogins(Collection<String> logins, QBPagedRequestBuilder builder, Bundle params) throws QBResponseException {
        return QBBackend.get().getUsers(logins, true, builder);
    }

    public static void getUserByLogin(String login, QBEntityCallback<QBUser> callback) {
        try {
            QBBackend.reply(callback, QBBackend.get().getUserByLogin(login));
        } catch (QBResponseException e) {
            QBBackend.fail(callback, e);
        }
    }
}
