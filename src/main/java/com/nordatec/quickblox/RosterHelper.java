/*
 * Wraps the chat service roster in manual subscription mode and feeds presence into
 * UserStatusManager. Building it registers a subscription listener that confirms every incoming
 * request, and a roster listener. For added or updated entries, the roster listener reads each
 * user's current presence and stores its type name as that user's status. Additions also ask
 * RequestManager to refresh the friend list, and single presence changes update one status.
 * Because the constructor calls QBChatService.getInstance().getRoster, the chat service must be
 * usable before the first getInstance() or init(). init() replaces any existing instance.
 */
package com.nordatec.quickblox;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.model.QBRosterEntry;
import com.nordatec.ISuccess;
import com.nordatec.wg.RequestManager;

import java.util.Collection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class RosterHelper {
    private final QBRoster mQbRoster;

    private static RosterHelper instance;

    public static synchronized RosterHelper getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    public static synchronized void init() {
        instance = new RosterHelper();
    }

    public RosterHelper() {
        // The subscription listener is passed here so incoming requests reach it from the start.
        mQbRoster = QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.manual, new SubscriptionListener());
        mQbRoster.setSubscriptionMode(QBRoster.SubscriptionMode.manual);
        mQbRoster.addRosterListener(new RosterListener());
    }

    public QBRoster getRoster() {
        return mQbRoster;
    }

    private void updateFriends(Collection<Integer> userIdsList) {
        UserStatusManager statusManager = UserStatusManager.getInstance();
        for (Integer userId : userIdsList) {

            // The stored status is the presence type's name, such as "online", which
            // UserStatusManager.isOnline compares against.
            QBPresence presence = mQbRoster.getPresence(userId);

            QBPresence.Type status = presence.getType();
            Log.d("QUICKBLOX_LOG", "presence " + userId + " = " + status);
            statusManager.setStatus(userId, status.name());
        }
    }

    private class RosterListener implements QBRosterListener {
        @Override
        public void entriesDeleted(Collection<Integer> userIdsList) {
            // Deletions are only logged, so statuses already stored for removed users stay in
            // UserStatusManager.
            Log.d("QUICKBLOX_LOG", "social - entriesDeleted");
        }

        @Override
        public void entriesAdded(Collection<Integer> userIdsList) {
            Log.d("QUICKBLOX_LOG", "social - entriesAdded");
            RosterHelper.this.updateFriends(userIdsList);
            // Statuses are updated before the friend refresh is requested.
            RequestManager.get().updateFriendsQB();
        }

        @Override
        public void entriesUpdated(Collection<Integer> userIdsList) {
            Log.d("QUICKBLOX_LOG", "social - entriesUpdated");
            RosterHelper.this.updateFriends(userIdsList);
        }

        @Override
        public void presenceChanged(QBPresence presence) {
            UserStatusManager statusManager = UserStatusManager.getInstance();
            Integer userId = presence.getUserId();
            QBPresence.Type status = presence.getType();
            Log.d("QUICKBLOX_LOG", "presenceChanged " + userId + " = " + status);
            statusManager.setStatus(userId, status.name());
        }
    }

    private class SubscriptionListener implements QBSubscriptionListener {
        @Override
        public void subscriptionRequested(int userId) {
            Log.d("QUICKBLOX_LOG", "social - subscriptionRequested  " + userId);
            try {
                // Every request is confirmed without checking who sent it. Any listed failure is
                // only printed, which leaves that request unconfirmed.
                mQbRoster.confirmSubscription(userId);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs on a new thread, so the callback is invoked off the UI thread and receives null when
     * there is no roster.
     */
    public void getRosterEntries(final ISuccess<Collection<QBRosterEntry>> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Collection<QBRosterEntry> entries = null;
                if (mQbRoster != null)
                    entries = mQbRoster.getEntries();
                callback.onSuccess(entries);
            }
        });
        thread.start();
    }
}
