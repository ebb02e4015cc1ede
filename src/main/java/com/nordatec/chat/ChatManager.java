/*
 * Loads a chat dialog's messages in the background. It first reports what QbMsgManager already
 * holds, then fetches newer messages from QuickBlox in pages of up to 100 and stores each page
 * through QbMsgManager. When the store is empty it fetches only the newest page instead. Cached
 * lists, results and errors reach the caller through IProgress on the activity's UI thread, and a
 * 401 response triggers a fresh login, after which the whole load starts over. Each run ends by
 * re-reading the store, reporting that list and marking the dialog read locally and on the server.
 */
package com.nordatec.chat;

import android.app.Activity;
import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.quickblox.ChatService;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {

    /**
     * Page size for every server request, and also the test for whether another page may exist: a
     * page shorter than this ends the paging loop.
     */
    private static final int CHUNK_SIZE = 100;

    private static ChatManager instanse = new ChatManager();

    /**
     * Returns the one shared instance, which is created when the class loads.
     */
    public static synchronized ChatManager get() {
        if (instanse == null) {
            instanse = new ChatManager();
        }
        return instanse;
    }

    /**
     * Loads with no callbacks: the store is still synced and the dialog is still marked read, but
     * nothing is reported.
     */
    public void getMessages(final QBDialog dialog) {
        getMessages(dialog, null, null);
    }

    /**
     * Returns at once, and all the work runs on a new thread. A null dialog does nothing, and a
     * null activity or listener silences every callback. With a null activity, a 401 cannot
     * trigger a re-login.
     */
    public void getMessages(final QBDialog dialog, final Activity activity, final IProgress listener) {
        if (dialog != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<QbMsg> messages = QbMsgManager.get().getMessages(dialog.getDialogId());
                    if (messages != null && !messages.isEmpty()) {
                        int chunkSize = CHUNK_SIZE; // 100 is max chunk size
                        // The cached list goes out before any network call, so the screen can show
                        // it while newer pages load.
                        notifyProgress(messages, activity, listener);
                        //
                        // we need to load new messages from server
                        //
                        while (chunkSize == CHUNK_SIZE) {
                            try {
                                // The last element's date_sent is the lower bound;
                                // loadNextMessages asks only for messages sent strictly after it.
                                Long lastMessageDateSend = messages.get(messages.size() - 1).getDateSent();
                                List<QbMsg> qbMsgs = loadNextMessages(dialog, lastMessageDateSend);
                                if (qbMsgs != null && !qbMsgs.isEmpty()) {
                                    // Example: pages of 100, 100 and 37 messages give three
                                    // requests, and the 37 ends the loop. An empty or null page
                                    // also ends it by setting chunkSize to 0.
                                    chunkSize = qbMsgs.size();
                                    // The next page starts after the newest message of this one.
                                    messages = qbMsgs;
                                } else {
                                    chunkSize = 0;
                                }
                            } catch (QBResponseException ex) {
                                // A 401 re-logs in. Any other status ends paging with an error
                                // callback, and the cached list is still reported below.
                                int code = ex.getHttpStatusCode();
                                // With an activity, the re-login is posted to the UI thread and
                                // paging stops; a successful login restarts getMessages from the
                                // beginning, and a failed one reports that login error. Without an
                                // activity, the 401 falls through to notifyError like any other
                                // status.
                                if (code == 401) {  // 401 -This user is not authorized.
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatService.registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
                                                    @Override
                                                    public void onSuccess(QBUser qbUser, Bundle bundle) {
                                                        getMessages(dialog, activity, listener);
                                                    }

                                                    @Override
                                                    public void onError(QBResponseException e) {
                                                        notifyError(e, activity, listener);
                                                    }
                                                });
                                            }
                                        });
                                        // The run still goes on to notifyResult below, so the
                                        // listener may get onLoadFinished now and again after the
                                        // restarted load.
                                        break;
                                    }
                                }
                                notifyError(ex, activity, listener);
                                break;
                            }
                        }
                    } else { // no data in cache
                        try {
                            // The returned page is ignored because addMessages has already put it
                            // in the store, which is read again at the end.
                            loadInitialMessages(dialog);
                        } catch (QBResponseException ex1) {
                            ex1.printStackTrace();
                            int httpStatusCode = ex1.getHttpStatusCode();
                            // Unlike the paging branch, a 401 with no activity is only printed
                            // here, and no error callback is made.
                            if (httpStatusCode == 401) { // 401 -This user is not authorized.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatService.registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
                                                @Override
                                                public void onSuccess(QBUser qbUser, Bundle bundle) {
                                                    getMessages(dialog, activity, listener);
                                                }

                                                @Override
                                                public void onError(QBResponseException e) {
                                                    notifyError(e, activity, listener);
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                notifyError(ex1, activity, listener);
                            }
                        }
                    }
                    // Reached alike after success, after an error or after a scheduled re-login,
                    // and it always re-reads the store so the listener sees whatever was saved.
                    notifyResult(QbMsgManager.get().getMessages(dialog.getDialogId()), activity, listener);
                    // Runs on this background thread, so the blocking server call in
                    // markDialogAsRead does not hold up the UI.
                    markDialogAsRead(dialog);
                }
            }).start();
        }
    }

    /**
     * Like notifyProgress and notifyError, does nothing unless both the activity and the listener
     * are non-null.
     */
    private void notifyResult(final List<QbMsg> qbMsgs, Activity activity, final IProgress listener) {
        if (activity != null && listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadFinished(qbMsgs);
                }
            });
        }
    }


    private void notifyProgress(final List<QbMsg> qbMsgs, Activity activity, final IProgress listener) {
        if (activity != null && listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReadFromCache(qbMsgs);
                }
            });
        }
    }

    private void notifyError(final QBResponseException ex, Activity activity, final IProgress listener) {
        if (activity != null && listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ex);
                }
            });
        }
    }

    /**
     * Makes a blocking request for up to 100 messages with date_sent greater than lastTime. The
     * page goes to addMessages, whose return value is the list the paging loop continues from.
     */
    private List<QbMsg> loadNextMessages(QBDialog dialog, Long lastTime) throws QBResponseException {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(CHUNK_SIZE);
        requestBuilder.addRule("date_sent", "[gt]", lastTime);
        ArrayList<QBChatMessage> dialogMessages = QBChatService.getDialogMessages(dialog, requestBuilder, new Bundle());
        return QbMsgManager.get().addMessages(dialogMessages);
    }

    private List<QbMsg> loadInitialMessages(QBDialog dialog) throws QBResponseException {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(CHUNK_SIZE);
        // Descending order makes this first page the newest 100 messages rather than the oldest.
        requestBuilder.sortDesc("date_sent");
        ArrayList<QBChatMessage> dialogMessages = QBChatService.getDialogMessages(dialog, requestBuilder, new Bundle());
        return QbMsgManager.get().addMessages(dialogMessages);
    }


    // Marking a dialog as read
    private void markDialogAsRead(QBDialog selectedDialog) {
        // The local dialog record is updated first; a failed server call is only printed and does
        // not undo it.
        DialogsManager.get().markAsRead(selectedDialog);
        try {
            QBChatService.markMessagesAsRead(selectedDialog.getDialogId(), null);
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
    }


    /**
     * All three callbacks arrive on the UI thread. Within one run, onReadFromCache comes first if
     * the store had messages and onLoadFinished always comes last, while a failed re-login can
     * report onError later.
     */
    public interface IProgress {
        void onError(QBResponseException ex);

        void onLoadFinished(List<QbMsg> qbMsgs);

        void onReadFromCache(List<QbMsg> qbMsgs);

    }
}
