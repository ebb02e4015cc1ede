/*
 * Runs the app's QuickBlox chat session as a lazily created singleton. It signs the user in to the
 * REST API, registering them first if needed, logs in to the XMPP chat and wires up the roster,
 * presence and listeners. getDialogs syncs private and group dialogs newer than the cache into
 * DialogsManager and their occupants into QBUserManager. It then attaches one shared message
 * listener to each dialog's chat, so messages in any dialog other than openDialogId become system
 * notifications. Static helpers send push events to friends or occupants when a user signs up or a
 * dialog is created.
 */
package com.nordatec.quickblox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quickblox.chat.QBAbstractChat;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBMessageStatusesManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBGroupChatManagerListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.nordatec.R;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.chat.ChatNotificationUtils;
import com.nordatec.chat.ClanChatActivity;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.chat.StickersManager;
import com.nordatec.common.XActivity;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.gcm.NewChat;
import com.nordatec.gcm.NewGroup;
import com.nordatec.gcm.NewUser;
import com.nordatec.gcm.NotificationUtils;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.ContextHolder;
import com.nordatec.helper.GsonHelper;
import com.nordatec.settings.SettingsFragment;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.EncryptionHelper;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The constructor is private, so every caller goes through getInstance and the logging connection
 * listener is added to QBChatService only when the single instance is first built.
 */
public class ChatService {
    private static final String TAG = ChatService.class.getSimpleName();

    private static ChatService instance;

    /**
     * Only logs connection events. Package-private, so other classes in this package can reach it
     * to remove or re-add it.
     */
    ConnectionListener chatConnectionListener;
    private QBChatService chatService;

    /**
     * Key of the property that sendMessage sets to "1" on every outgoing message.
     */
    private final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";
    /**
     * Interval passed to startAutoSendPresence after each successful chat login.
     */
    static final int AUTO_PRESENCE_INTERVAL_IN_SECONDS = 30;

    /**
     * Maps dialog id to the chat object that already carries the shared listener. It is filled
     * from the background thread in checkRegisteredListeners and cleared by logout on the caller's
     * thread, hence the concurrent map; the key check there stops the listener being attached
     * twice.
     */
    private Map<String, QBAbstractChat> registeredChats = new ConcurrentHashMap<>();
    /**
     * One instance is shared by every registered chat. It turns an incoming message into a
     * notification that opens the right chat screen, unless that dialog is the one on screen.
     */
    private QBMessageListener listener = new QBMessageListener() {
        @Override
        public void processMessage(QBChat qbChat, QBChatMessage qbChatMessage) {
            String dialogId = qbChat.getDialogId();
            // The screen showing openDialogId handles its own messages, so no notification is
            // raised. While openDialogId is null, every dialog gets notifications.
            if (dialogId.equals(openDialogId)) {
                Log.d("TEST_NOTIFICATIONS", "opened dialog should handle message " + qbChatMessage.getBody());
                return;
            }
            // Dialogs come from the local cache first. Clan dialogs are not fetched by getDialogs,
            // so a miss falls back to the clan dialog held by ClanChatManager.
            CachedDialog cachedDialog = DialogsManager.get().getDialogById(dialogId);
            QBDialog dialog = null;
            // Clan messages keep this fixed id, so they share one notification slot. Cached
            // dialogs use the hash of their id, so each dialog's newest message replaces that
            // dialog's previous notification.
            int notificationId = 4;
            if (cachedDialog == null) {
                QBDialog clanDialog = ClanChatManager.get().getClanDialog();
                if (clanDialog != null && clanDialog.getDialogId().equals(dialogId)) {
                    dialog = clanDialog;
                }
            } else {
                dialog = DialogsManager.createQBDialog(cachedDialog);
                notificationId = cachedDialog.getDialogId().hashCode();
            }
            // A message whose dialog is neither cached nor the clan dialog is dropped without a
            // notification.
            if (dialog != null) {
                // Target screen by dialog type: PRIVATE and any other type open
                // PrivateChatActivity, GROUP opens GroupChatActivity, PUBLIC_GROUP opens
                // ClanChatActivity.
                Class<? extends Activity> cl = PrivateChatActivity.class;
                if (dialog.getType() == QBDialogType.GROUP) {
                    cl = GroupChatActivity.class;
                }
                if (dialog.getType() == QBDialogType.PUBLIC_GROUP) {
                    cl = ClanChatActivity.class;
                }
                Integer qbID = qbChatMessage.getSenderId();
                // Messages with no sender id, or sent by the signed-in user (for example their own
                // message echoed back by a group room), produce no notification.
                if (qbID != null && !qbID.equals(WGUserSession.get().getSignInUserId())) {
                    // The QuickBlox sender id is mapped to the app's own user id, which keys the
                    // profile cache and is passed to the chat screen.
                    Long wgID = QBUserManager.get().getWGUserID(qbID);
                    WGProfile profile = WGProfileManager.get().getProfile(wgID);
                    if (profile == null) {
                        // Not cached yet: the sender's profile is fetched here, off the main thread.
                        RequestManager.get().updateQBUsersSync(Collections.singleton(qbID));
                        profile = WGProfileManager.get().getProfile(wgID);
                    }
                    // These extras reach the chosen activity when the notification is tapped;
                    // FROM_NOTFICATION is spelled exactly as the receiving side reads it.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("dialog", dialog);
                    bundle.putLong("detail:id", wgID);
                    bundle.putInt("detail:qbid", qbID);
                    bundle.putBoolean("FROM_NOTFICATION", true);
                    // Only group and clan dialogs pass their occupant list to the screen.
                    if (dialog.getType() != QBDialogType.PRIVATE) {
                        bundle.putIntegerArrayList("FRIENDS", dialog.getOccupants());
                    }
                    Context context = ContextHolder.getContext();
                    String body = qbChatMessage.getBody();
                    // A sticker is shown as a picture after the sender's nickname.
                    if (body != null && body.startsWith(StickersManager.STICKER_PREFIX)) {
                        body = context.getString(R.string.picture);
                    }
                    NotificationUtils.showNotification(context, cl, profile.getNickname() + ": " + body, bundle, notificationId);
                    // Local broadcast so any listening dialog list reloads and shows the new
                    // message.
                    Intent intent = new Intent("update_dialogs");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Log.d("TEST_NOTIFICATIONS", "notification should be shown for " + qbID + " / " + qbChatMessage.getBody());
                }
            }
        }

        @Override
        public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {

        }
    };

    /**
     * Stored and returned as given; nothing else in this class reads it.
     */
    private String token;

    /**
     * Synchronized, so concurrent first calls still create exactly one instance.
     */
    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    private ChatService() {
        chatConnectionListener = new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.i(TAG, "connected");
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean b) {
                Log.i(TAG, "authenticated");
            }

            @Override
            public void connectionClosed() {
                Log.i(TAG, "connectionClosed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
            }

            @Override
            public void reconnectingIn(int seconds) {
                // Logs only on multiples of 5 to limit log noise; for example, a countdown 30, 29,
                // …, 25 logs only 30 and 25.
                if (seconds % 5 == 0) {
                    Log.i(TAG, "reconnectingIn: " + seconds);
                }
            }

            @Override
            public void reconnectionSuccessful() {
                Log.i(TAG, "reconnectionSuccessful");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.i(TAG, "reconnectionFailed: " + e.getLocalizedMessage());
            }
        };
        chatService = QBChatService.getInstance();
        chatService.addConnectionListener(chatConnectionListener);
    }

    /**
     * Returns true only when this call performed the initialisation; later calls are no-ops
     * returning false. Debug logging of the chat library is switched on as part of it.
     */
    public static boolean initIfNeed(Context ctx) {
        boolean result = false;
        if (!QBChatService.isInitialized()) {
            QBChatService.setDebugEnabled(true);
            QBChatService.init(ctx);
            Log.d(TAG, "Initialise QBChatService");
            result = true;
        }
        return result;
    }

    public void addConnectionListener(ConnectionListener listener) {
        chatService.addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        chatService.removeConnectionListener(listener);
    }

    /**
     * Does nothing if the chat service was never initialised. Clearing registeredChats makes the
     * next checkRegisteredListeners attach the listener to the chats of the new session. Presence
     * stops before the logout request, and the logout result is ignored.
     */
    public void logout() {
        if (QBChatService.isInitialized()) {
            registeredChats.clear();
            chatService.stopAutoSendPresence();

            chatService.logout(new QBEntityCallback() {
                @Override
                public void onSuccess(Object result, Bundle params) {

                }

                @Override
                public void onError(QBResponseException responseException) {

                }
            });
        }
    }

    /**
     * Wraps the chat login: on success it sets up the roster and presence and adds logging
     * listeners for chat creation, system messages and delivered/read statuses. Only then does it
     * forward to the caller's callback.
     */
    public void loginToChat(QBUser user, QBEntityCallback<QBUser> callback) {
        chatService.login(user, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                // Runs on every successful login, before the caller's callback, so code reached
                // from that callback can use RosterHelper.getInstance(), as sendDeclineMessage
                // does.
                RosterHelper.init();
                chatService.startAutoSendPresence(AUTO_PRESENCE_INTERVAL_IN_SECONDS);

                QBPrivateChatManager privateChatManager = chatService.getPrivateChatManager();
                privateChatManager.addPrivateChatManagerListener(new QBPrivateChatManagerListener() {
                    @Override
                    public void chatCreated(QBPrivateChat qbPrivateChat, boolean createdLocally) {
                        Log.d("MESSAGING", "QBPrivateChatManagerListener chatCreated " + qbPrivateChat.getDialogId() + " / " + createdLocally);
                    }
                });
                QBGroupChatManager groupChatManager = chatService.getGroupChatManager();
                groupChatManager.addGroupChatManagerListener(new QBGroupChatManagerListener() {
                    @Override
                    public void chatCreated(QBGroupChat qbGroupChat) {
                        Log.d("MESSAGING", "QBGroupChatManagerListener chatCreated " + qbGroupChat.getJid());
                    }
                });


                QBSystemMessagesManager systemMessagesManager = chatService.getSystemMessagesManager();
                systemMessagesManager.addSystemMessageListener(new QBSystemMessageListener() {
                    @Override
                    public void processMessage(QBChatMessage qbChatMessage) {
                        Log.d("MESSAGING", "QBSystemMessageListener processMessage " + qbChatMessage);
                    }

                    @Override
                    public void processError(QBChatException e, QBChatMessage qbChatMessage) {
                        Log.d("MESSAGING", "QBSystemMessageListener processError " + qbChatMessage);
                    }
                });

                QBMessageStatusesManager messageStatusesManager = chatService.getMessageStatusesManager();
                messageStatusesManager.addMessageStatusListener(new QBMessageStatusListener() {
                    @Override
                    public void processMessageDelivered(String messageId, final String dialogId, final Integer userId) {
                        Log.d("MESSAGING", "processMessageDelivered " + messageId + " / " + dialogId + " / " + userId);
                    }

                    @Override
                    public void processMessageRead(String messageId, String dialogId, final Integer userId) {
                        Log.d("MESSAGING", "processMessageRead " + messageId + " / " + dialogId + " / " + userId);
                    }
                });

                callback.onSuccess(result, params);
            }

            @Override
            public void onError(QBResponseException error) {
                // On failure no roster, presence or listener is set up; the error reaches the
                // caller unchanged.
                callback.onError(error);
            }
        });
    }

    public void sendMessage(XActivity activity, QBAbstractChat chat, String message, QBEntityCallback<QBChatMessage> callback) {
        sendMessage(activity, chat, message, null, callback);
    }

    /**
     * The body names the attachment type, for example a type of "photo" gives "Sent photo".
     */
    public void sendAttachment(XActivity activity, QBAbstractChat chat, QBAttachment attachment, QBEntityCallback<QBChatMessage> callback) {
        String body = "Sent " + attachment.getType();
        sendMessage(activity, chat, body, attachment, callback);
    }

    /**
     * Builds a new message on every call, including retries, so a retried message gets a fresh
     * timestamp. The callback receives the local message object with null params.
     */
    private void sendMessage(final XActivity activity, final QBAbstractChat chat, final String message, final QBAttachment attachment, final QBEntityCallback<QBChatMessage> callback) {
        QBChatMessage chatMessage = new QBChatMessage();
        if (attachment != null) {
            chatMessage.addAttachment(attachment);
        }
        chatMessage.setBody(message);
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1"); // Save a message to history
        // Milliseconds are truncated to whole seconds, for example 12,345 ms gives 12.
        long unixTime = new Date().getTime() / 1000;
        chatMessage.setDateSent(unixTime);
        // Markable messages let the receiver report delivery and read, which arrive at the status
        // listener set up in loginToChat.
        chatMessage.setMarkable(true);
        chatMessage.setSenderId(WGUserSession.get().getSignInUserId());

        try {
            // Group chats send through sendMessageWithoutJoin; private and any other chats use the
            // generic sendMessage.
            if (chat instanceof QBGroupChat) {
                ((QBGroupChat) chat).sendMessageWithoutJoin(chatMessage);
            } else {
                chat.sendMessage(chatMessage);
            }
            // Success is reported as soon as the send call returns; it is not a server
            // acknowledgement.
            callback.onSuccess(chatMessage, null);
        } catch (SmackException.NotConnectedException e) {
            // No dialog is built when the activity is finishing or destroyed, because Android
            // cannot attach a window to such an activity.
            if (!activity.isFinishing() && !activity.isXDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.general_error_title);
                builder.setMessage(R.string.no_network);
                builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendMessage(activity, chat, message, attachment, callback);
                    }
                });
                builder.setNegativeButton(R.string.close, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Incremental sync: asks only for private and group dialogs updated after the newest cached
     * one. The result goes to the cache and the user cache, listeners are attached, and the page
     * is passed to the callback, which may be null.
     */
    public void getDialogs(final QBEntityCallback<ArrayList<QBDialog>> callback) {
        QBDialog lastDialog = DialogsManager.get().getLastDialog();
        // With an empty cache the bound stays 0, so the request fetches every dialog.
        long lastDialogTime = 0;
        if (lastDialog != null) {
            lastDialogTime = lastDialog.getUpdatedAt().getTime();
        }

        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        // At most 100 dialogs per request; the size check below relies on this limit to detect a
        // full page.
        customObjectRequestBuilder.setPagesLimit(100);
        customObjectRequestBuilder.addRule("updated_at", "[gt]", lastDialogTime);
        // Type codes are joined with a comma for the [in] rule. PUBLIC_GROUP (clan) dialogs are
        // left out; the message listener gets those from ClanChatManager.
        customObjectRequestBuilder.addRule("type", "[in]", QBDialogType.PRIVATE.getCode() + "," + QBDialogType.GROUP.getCode());
        customObjectRequestBuilder.sortAsc("updated_at");

        QBChatService.getChatDialogs(null, customObjectRequestBuilder, new QBEntityCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs, Bundle args) {

                // A full page of 100 may mean more dialogs remain, so another sync is started with
                // the same callback. That callback can therefore be called once per page.
                if (dialogs.size() >= 100) {
                    getDialogs(callback);
                }

                // Occupants are merged into a set, for example dialogs {1,2} and {1,3} give
                // {1,2,3}. Each user is then requested once.
                Set<Integer> usersIDs = new HashSet<>();
                for (QBDialog dialog : dialogs) {
                    usersIDs.addAll(dialog.getOccupants());
                }
                DialogsManager.get().addDialogs(dialogs);
                QBPagedRequestBuilder requestBuilder = new QBPagedRequestBuilder();
                requestBuilder.setPage(1);
                // The page size equals the number of ids, so page 1 holds all requested users.
                requestBuilder.setPerPage(usersIDs.size());
                QBUsers.getUsersByIDs(usersIDs, requestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                        // Users are cached asynchronously; the dialog callback below may run
                        // before they arrive.
                        QBUserManager.get().addUsers(users);
                    }

                    @Override
                    public void onError(QBResponseException error) {

                    }
                });
                // Newly cached dialogs get the notification listener attached.
                checkRegisteredListeners();
                if (callback != null) {
                    callback.onSuccess(dialogs, args);
                }
            }

            @Override
            public void onError(QBResponseException error) {
                // A 401 is handled by signing in again and repeating the whole sync with the same
                // callback. Any other error, or a failed re-login, goes to the callback if there
                // is one.
                if (error.getHttpStatusCode() == 401) {
                    registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
                        @Override
                        public void onSuccess(QBUser qbUser, Bundle bundle) {
                            getDialogs(callback);
                        }

                        @Override
                        public void onError(QBResponseException error) {
                            if (callback != null) {
                                callback.onError(error);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Hooks the shared message listener onto every cached dialog that does not have it yet. This
     * runs only when notifications are enabled, on a background thread, and does nothing if there
     * are no dialogs or either chat manager is null.
     */
    private void checkRegisteredListeners() {
        if (SettingsFragment.isNotificationsEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<CachedDialog> dialogs = DialogsManager.get().getDialogs();
                    QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
                    QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
                    if (dialogs != null && !dialogs.isEmpty() && privateChatManager != null && groupChatManager != null) {
                        for (CachedDialog dialog : dialogs) {
                            // Dialogs already in registeredChats are skipped, so repeated syncs
                            // never attach the listener twice.
                            if (!registeredChats.containsKey(dialog.getDialogId())) {
                                QBAbstractChat chat;
                                // A private chat is keyed by the opponent's QuickBlox id.
                                // createChat receives the listener directly, while an existing
                                // chat has it added.
                                if (dialog.getType() == QBDialogType.PRIVATE.getCode()) {
                                    Integer qbUserID = getOpponentIDForPrivateDialog(dialog);
                                    chat = privateChatManager.getChat(qbUserID);
                                    if (chat == null) {
                                        chat = privateChatManager.createChat(qbUserID, listener);
                                    } else {
                                        chat.addMessageListener(listener);
                                    }
                                } else {
                                    // Group chats are keyed by room JID. createGroupChat takes no
                                    // listener, so it is added afterwards on both paths.
                                    chat = groupChatManager.getGroupChat(dialog.getRoomJid());
                                    if (chat == null) {
                                        chat = groupChatManager.createGroupChat(dialog.getRoomJid());
                                    }
                                    chat.addMessageListener(listener);
                                }
                                // Recorded so later syncs skip this dialog until logout clears the
                                // map.
                                registeredChats.put(dialog.getDialogId(), chat);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public String getOpenDialogId() {
        return openDialogId;
    }

    /**
     * Setting this to a dialog id mutes notifications for that dialog in the shared listener; null
     * re-enables them for all dialogs.
     */
    public void setOpenDialogId(String openDialogId) {
        this.openDialogId = openDialogId;
    }

    private String openDialogId;

    /**
     * A null dialog gives -1, the same value the list version returns when no opponent is found.
     */
    public static Integer getOpponentIDForPrivateDialog(QBDialog dialog) {
        return dialog == null ? -1 : getOpponentIDForPrivateDialog(dialog.getOccupants());
    }

    /**
     * A null cached dialog gives -1; otherwise its stored occupants go through the shared list
     * lookup.
     */
    public static Integer getOpponentIDForPrivateDialog(CachedDialog dialog) {
        Integer id = -1;
        if (dialog != null) {
            id = getOpponentIDForPrivateDialog(DialogsManager.getOccupantsArray(dialog));
        }
        return id;
    }

    /**
     * Returns the first occupant that is not the signed-in user, for example occupants [10, 42]
     * with user 10 signed in gives 42. It returns -1 when the signed-in id is 0 or every occupant
     * matches it.
     */
    private static Integer getOpponentIDForPrivateDialog(ArrayList<Integer> occupants) {
        Integer qbUserID = -1;
        int currentUser = WGUserSession.get().getSignInUserId();
        if (currentUser != 0) {
            for (Integer userID : occupants) {
                if (!userID.equals(currentUser)) {
                    qbUserID = userID;
                    break;
                }
            }
        }
        return qbUserID;
    }

    /**
     * Writes the given string into the custom data of the signed-in user's QuickBlox record, whose
     * login is set to the account id. Success and failure are both ignored.
     */
    public void updateQBProfileTags(String blackListed) {
        final WGUserSession wgUserSession = WGUserSession.get();
        int signInUserId = wgUserSession.getSignInUserId();
        long accountId = wgUserSession.getAccountId();

        QBUser qbuser = new QBUser();
        qbuser.setId(signInUserId);
        qbuser.setLogin(String.valueOf(accountId));
        qbuser.setCustomData(blackListed);

        QBUsers.updateUser(qbuser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {

            }

            @Override
            public void onError(QBResponseException e) {

            }
        });
    }

    /**
     * Only a non-null user with a non-null id triggers the decline, which runs asynchronously.
     */
    public void removeFromRoster(Long wgId, QBUser qbUser) {

        RosterHelper.getInstance().getRoster();
        if (qbUser != null) {
            Integer id = qbUser.getId();
            if (id != null) {
                sendDeclineMessage(id);
            }
        }
    }

    /**
     * The message and roster are taken on the caller's thread; the network work runs on a new
     * thread. Connection and response errors are printed and end the run early.
     */
    private void sendDeclineMessage(final int id) {
        final QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForRemoveFriendsRequest(ContextHolder.getContext());
        QBRoster roster = RosterHelper.getInstance().getRoster();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
                    QBPrivateChat privateChat = privateChatManager.getChat(id);
                    if (privateChat == null) {
                        // The chat is created without a message listener, since it is only used to
                        // send this one message.
                        privateChat = privateChatManager.createChat(id, null);
                    }
                    if (privateChat != null) {
                        long time = System.currentTimeMillis();
                        QBDialog dialogFromCache = DialogsManager.get().getPrivateDialogByOpponentId(id);
                        // The message is sent and the dialog deleted only when a cached private
                        // dialog with this user exists.
                        if (dialogFromCache != null) {
                            String dialogId = dialogFromCache.getDialogId();
                            chatMessage.setProperty("dialog_id", dialogId);
                            // Unlike sendMessage, which stores seconds in the date-sent field,
                            // this property holds milliseconds as a string.
                            chatMessage.setProperty("date_sent", "" + time);
                            chatMessage.setMarkable(true);
                            privateChat.sendMessage(chatMessage);

                            // The message goes out before the dialog is deleted on the server and
                            // locally, so the opponent receives it still tagged with the dialog
                            // id.
                            privateChatManager.deleteDialog(dialogId);
                            DialogsManager.get().removeDialog(dialogId);
                        }
                    }
                    // Roster cleanup runs even when no cached dialog was found, but is skipped if
                    // an earlier step threw.
                    if (roster.contains(id)) {
                        roster.unsubscribe(id);
                        roster.reject(id);
                    }
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (QBResponseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Login is the account id. The password comes from EncryptionHelper applied to login plus
     * creation time, then trimmed, and loginToQBChat derives it the same way, so both must change
     * together. Sign-in is tried first; a 401 falls through to sign-up.
     */
    @UiThread
    public static void registerAndLoginToQuickblox(final QBEntityCallback<QBUser> qbEntityCallback) {
        String login = String.valueOf(WGUserSession.get().getAccountId());
        String createdAt = String.valueOf(WGUserSession.get().getCreatedAt());
        String password = EncryptionHelper.safeEncryptString(login + createdAt).trim();
        final QBUser qbUser = new QBUser(login, password);
        QBUsers.signIn(qbUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                loginToQBChat(qbUser, qbEntityCallback);
            }

            @Override
            public void onError(QBResponseException error) {
                if (error.getHttpStatusCode() == 401) {
                    // 401 is taken to mean the user does not exist yet; the same QBUser, with its
                    // derived password, is passed on to sign-up.
                    registerAndLoginToQuickblox(qbUser, qbEntityCallback);
                } else {
                    qbEntityCallback.onError(error);
                }
            }
        });
    }

    /**
     * Adds the nickname as full name and one tag, the localized title of the user's region. The
     * user is then signed up and signed in; on success friends are notified, the chat login starts
     * and the sign-up is logged to analytics.
     */
    private static void registerAndLoginToQuickblox(QBUser qbUser, final QBEntityCallback<QBUser> qbEntityCallback) {
        qbUser.setFullName(WGUserSession.get().getNickname());
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        int strID = WGUserSession.get().getRegion().title();
        tags.add(ContextHolder.getContext().getString(strID));
        qbUser.setTags(tags);
        QBUsers.signUpSignInTask(qbUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // Runs on its own thread, so the chat login below does not wait for the push.
                sendUserRegisteredNotifications();
                loginToQBChat(qbUser, qbEntityCallback);
                AnalyticsImpl.get().logUserSignUp(WGUserSession.get().getRegion());
            }

            @Override
            public void onError(QBResponseException error) {
                qbEntityCallback.onError(error);
            }
        });
    }

    /**
     * Collects QuickBlox ids of cached friends and of users with a pending invite to this account,
     * deduplicated in a set. It sends one NewUser push to all of them, and nothing if the set is
     * empty. The network calls are blocking, hence the thread.
     */
    public static void sendUserRegisteredNotifications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WGUserSession wgUserSession = WGUserSession.get();
                List<WGProfile> friends = wgUserSession.getFriends();
                Set<Integer> pushSendUsers = new HashSet<>();
                if (friends != null) {
                    for (WGProfile profile : friends) {
                        Integer qbUserID = QBUserManager.get().getQBUserID(profile.getId());
                        if (qbUserID != null) {
                            pushSendUsers.add(qbUserID);
                        }
                    }
                }
                long accountId = wgUserSession.getAccountId();
                Set<Integer> pendingInvite = getPendingInvite(accountId);
                if (pendingInvite != null) {
                    pushSendUsers.addAll(pendingInvite);
                }
                if (!pushSendUsers.isEmpty()) {
                    Integer[] userIds = pushSendUsers.toArray(new Integer[]{});
                    NewUser newUser = new NewUser(accountId, wgUserSession.getSignInUserId(), wgUserSession.getNickname());
                    sendPushMessage(GsonHelper.getString(newUser), userIds);
                }
            }
        }).start();
    }

    /**
     * Blocking query of the "invites" custom objects whose whom field equals the account id; the
     * who field of each gives a sender. Only positive ids are kept. On a response error the ids
     * gathered so far, possibly none, are returned.
     */
    private static Set<Integer> getPendingInvite(Long id) {
        Set<Integer> pushSendUsers = new HashSet<>();
        QBRequestGetBuilder qbRequestGetBuilder = new QBRequestGetBuilder();
        qbRequestGetBuilder.addRule("whom", "eq", id);
        try {
            final ArrayList<QBCustomObject> invites = QBCustomObjects.getObjects("invites", qbRequestGetBuilder, new Bundle());
            for (QBCustomObject item : invites) {
                Integer userId = parseField("who", item);
                if (userId != null && userId > 0) {
                    pushSendUsers.add(userId);
                }
            }
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
        return pushSendUsers;
    }

    private static Integer parseField(String field, QBCustomObject customObject) {
        Map<String, Object> fields = customObject.getFields();
        Object fieldValue = fields.get(field);
        // A missing field yields 0, which getPendingInvite rejects with its greater-than-zero
        // check. Any other value goes through ConvertUtils.parseInt on its string form.
        return fieldValue != null ? ConvertUtils.parseInt(fieldValue.toString()) : 0;
    }

    /**
     * Builds a PUSH event for the production environment, with the JSON payload as message,
     * addressed to the given ids. createEvent blocks, so each caller runs this on a background
     * thread. Failures are only printed. The event name is the same for new-user, new-chat and
     * new-group payloads.
     */
    private static void sendPushMessage(String message, Integer[] ids) {
        QBEvent qbEvent = new QBEvent();
        qbEvent.setNotificationType(QBNotificationType.PUSH);
        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
        qbEvent.setMessage(message);
        qbEvent.setName("New NordaTec user");
        StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.add(ids);
        qbEvent.setUserIds(userIds);
        try {
            QBPushNotifications.createEvent(qbEvent);
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The QBUser from sign-in or sign-up gets its password set again from the same derivation as
     * registerAndLoginToQuickblox. It is stored in the session before the chat login. initIfNeed
     * runs first so the chat service exists.
     */
    private static void loginToQBChat(final QBUser qbUser, final QBEntityCallback<QBUser> qbEntityCallback) {
        initIfNeed(ContextHolder.getContext());
        String createdAt = String.valueOf(WGUserSession.get().getCreatedAt());
        String login = qbUser.getLogin();
        String password = EncryptionHelper.safeEncryptString(login + createdAt).trim();
        qbUser.setPassword(password);
        WGUserSession.get().setSignInQbUser(qbUser);
        ChatService.getInstance().loginToChat(qbUser, qbEntityCallback);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sends a NewChat push, carrying the dialog id and sender details, to the single participant
     * on a background thread.
     */
    public static void sendPrivateDialogCreated(final QBDialog dialog, final int participantId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WGUserSession wgUserSession = WGUserSession.get();
                Integer[] userIds = new Integer[]{participantId};
                NewChat newChat = new NewChat(wgUserSession.getAccountId(), wgUserSession.getSignInUserId(), dialog.getDialogId(), wgUserSession.getNickname());
                sendPushMessage(GsonHelper.getString(newChat), userIds);
            }
        }).start();
    }

    /**
     * Sends a NewGroup push with the dialog id and room JID to every user in the collection on a
     * background thread. The collection is copied to an array only when the thread runs.
     */
    public static void sendGroupDialogCreated(final QBDialog dialog, final Collection<Integer> users) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WGUserSession wgUserSession = WGUserSession.get();
                Integer[] userIds = users.toArray(new Integer[]{});
                NewGroup newGroup = new NewGroup(wgUserSession.getAccountId(), wgUserSession.getSignInUserId(), dialog.getDialogId(), dialog.getRoomJid(), wgUserSession.getNickname());
                sendPushMessage(GsonHelper.getString(newGroup), userIds);
            }
        }).start();
    }
}
