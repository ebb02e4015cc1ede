/*
 * Runs a group conversation on top of the shared chat base class. It creates the server-side group
 * dialog from the friend IDs passed in the intent, opens or reuses the room chat for that dialog,
 * and shows the title and participant count in the toolbar. The add, members, rename and leave
 * actions open child screens or a confirm dialog. Their results update mUsers and mDialog locally,
 * send the change to the server with an update request, and then broadcast a notification message
 * to the room. Notifications from other members arrive through processSysMessage and change the
 * same mUsers and mDialog state, so mUsers is the list every step reads and replaces.
 */
package com.nordatec.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.QBAbstractChat;
import com.quickblox.chat.QBChatManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.nordatec.ISuccess;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.model.QbMsg;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class GroupChatActivity extends BaseChatActivity {

    /**
     * Room chat for mDialog, set in createChat; the leave flow and every system-message send go
     * through it.
     */
    private QBGroupChat mGroupChat;
    /**
     * Set in createChatManager; createQBDialog answers null while it is still null.
     */
    private QBGroupChatManager groupChatManager;
    /**
     * Occupant QuickBlox IDs from the "FRIENDS" extra. updateMembersList replaces the whole list,
     * and incoming notifications edit it in place. It may or may not contain the user's own ID,
     * which setMembersCount accounts for.
     */
    private ArrayList<Integer> mUsers;

    @Override
    protected void prepareData() {
        // The user update runs on a worker thread, and the adapter is refreshed on the UI thread
        // only after it returns, so message rows rebind and can resolve sender nicknames. A
        // missing extra skips both steps.
        mUsers = getIntent().getIntegerArrayListExtra("FRIENDS");
        if (mUsers != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestManager.get().updateQBUsersSync(new HashSet<Integer>(mUsers));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AbstractChatAdapter chatAdapter = getChatAdapter();
                            if (chatAdapter != null) {
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void createChatManager() {
        groupChatManager = QBChatService.getInstance().getGroupChatManager();
    }

    @Override
    protected QBChatManager getChatManager() {
        return groupChatManager;
    }

    @Override
    protected void createQBDialog(final ISuccess<QBDialog> listener) {
        // With no manager the listener gets null instead of a dialog, the same value it gets on a
        // server error.
        if (groupChatManager == null) {
            listener.onSuccess(null);
        } else {
            QBDialog dialogToCreate = new QBDialog();
            String name = usersListToChatName();
            dialogToCreate.setName(name);
            dialogToCreate.setType(QBDialogType.GROUP);
            dialogToCreate.setOccupantsIds(mUsers);
            groupChatManager.createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
                @Override
                public void onSuccess(QBDialog dialog, Bundle args) {
                    // On success the members are told about the new dialog before the caller
                    // receives it.
                    ChatService.sendGroupDialogCreated(dialog, mUsers);
                    if (listener != null) {
                        listener.onSuccess(dialog);
                    }
                }

                @Override
                public void onError(QBResponseException e) {
                    if (listener != null) {
                        // Failure is reported through onSuccess with null, so callers must treat
                        // null as "not created".
                        listener.onSuccess(null);
                    }
                    CrashlyticsUtils.logException(e);
                }
            });
        }
    }


    /**
     * Puts the own nickname first, then the nicknames getUserNames can resolve: own nickname N
     * with friends X and Y gives "N, X, Y". Friends without a known profile are left out of the
     * name.
     */
    private String usersListToChatName() {
        ArrayList<String> users = getUserNames(mUsers);
        return WGUserSession.get().getNickname() + ", " + TextUtils.join(", ", users);
    }

    @NonNull
    private ArrayList<String> getUserNames(Collection<Integer> ids) {
        ArrayList<String> users = new ArrayList<>();
        QBUserManager qbUserManager = QBUserManager.get();
        WGProfileManager friendsManager = WGProfileManager.get();
        for (Integer qbID : ids) {
            Long wgUserID = qbUserManager.getWGUserID(qbID);
            if (wgUserID != null) {
                WGProfile friend = friendsManager.getProfile(wgUserID);
                if (friend != null) {
                    users.add(friend.getNickname());
                }
            }
        }
        return users;
    }

    @Override
    protected QBAbstractChat createChat() {
        // A room chat already registered for the dialog's room JID is reused; a new one is created
        // only when none exists.
        String roomJid = mDialog.getRoomJid();
        QBGroupChat groupChat = groupChatManager.getGroupChat(roomJid);
        if (groupChat == null) {
            groupChat = groupChatManager.createGroupChat(roomJid);
        }
        // join is an empty hook in this class, so by default no room join happens here;
        // sendSystemMessage later sends with sendMessageWithoutJoin.
        join(groupChat);
        mGroupChat = groupChat;
        return mGroupChat;
    }


    /**
     * Empty hook that subclasses can override to join the room when the chat is created.
     */
    protected void join(QBGroupChat groupChat) {
    }

    @Override
    protected void initHeader() {
        ImageView avatar = (ImageView) mToolbar.findViewById(R.id.userAvatar);
        avatar.setImageResource(R.drawable.bg_group_chat_stab);
        setDialogTitle();
        setMembersCount();

    }

    private void setDialogTitle() {
        TextView userName = (TextView) mToolbar.findViewById(R.id.userName);
        userName.setText(mDialog.getName());
    }

    /**
     * Counts mUsers, plus one for the own user when the list lacks that ID. For example, mUsers
     * [5, 7] without the own ID shows "3" followed by the participants text.
     */
    private void setMembersCount() {
        String participants = getString(R.string.participants);
        int size = mUsers.size();
        if (!mUsers.contains(mPersonalQbId)) {
            size++;
        }
        mStatusView.setText(size + " " + participants);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_chat_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While mDialog is not loaded, every item is swallowed: true is returned and no action is
        // taken.
        boolean res = true;
        if (mDialog != null) {
            int id = item.getItemId();
            // Request codes 1 (add), 2 (rename) and 3 (members) are matched in onActivityResult;
            // codes 1 and 3 both return a new "FRIENDS" list.
            if (id == R.id.action_add) {
                Intent intent = new Intent(this, SelectFriendsActivity.class);
                intent.putIntegerArrayListExtra("FRIENDS", mUsers);
                startActivityForResult(intent, 1, new Bundle());
            } else if (id == R.id.action_rename) {
                Intent intent = new Intent(this, RenameGroupActivity.class);
                intent.putExtra("NAME", mDialog.getName());
                startActivityForResult(intent, 2, new Bundle());
            } else if (id == R.id.action_members) {
                Intent intent = new Intent(this, GroupMembersActivity.class);
                intent.putIntegerArrayListExtra("FRIENDS", mUsers);
                Integer ownerId = mDialog.getUserId();
                // The members screen allows editing only when the current user is the dialog's
                // creator.
                intent.putExtra(GroupMembersActivity.OWNER, (ownerId != null && mPersonalQbId == ownerId));
                startActivityForResult(intent, 3, new Bundle());
            } else if (id == R.id.action_leave) {
                leaveGroupConfirm();
            } else {
                res = super.onOptionsItemSelected(item);
            }
        }
        return res;
    }

    /**
     * Leaving starts only from the positive button; cancel just dismisses the dialog.
     */
    private void leaveGroupConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.group_actions_leave);
        builder.setMessage(R.string.dialog_confirm);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendLeaveMessage();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    private void sendLeaveMessage() {

        // Sending the notice and leaving the room run on a worker thread. Any failure there is
        // logged but does not stop the server-side update that follows.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForUpdateChat(GroupChatActivity.this,
                            mDialog, ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE);
                    sendSystemMessage(GroupChatActivity.this, chatMessage);
                    // The notice is sent before leaving, because sendSystemMessage goes through
                    // mGroupChat.
                    mGroupChat.leave();
                } catch (XMPPException e) {
                    e.printStackTrace();
                    CrashlyticsUtils.logException(e);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    CrashlyticsUtils.logException(e);
                } catch (Throwable t) {
                    CrashlyticsUtils.logException(t);
                }


                // The server update is posted back to the UI thread and pulls the signed-in user
                // ID out of the dialog's occupants_ids.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QBRequestUpdateBuilder qbRequestUpdateBuilder = new QBRequestUpdateBuilder();
                        List<Integer> userIdsList = new ArrayList<>();
                        userIdsList.add(WGUserSession.get().getSignInUserId());
                        qbRequestUpdateBuilder.pullAll("occupants_ids", userIdsList.toArray());

                        groupChatManager.updateDialog(mDialog, qbRequestUpdateBuilder, new QBEntityCallback<QBDialog>() {
                            @Override
                            public void onSuccess(QBDialog qbDialog, Bundle bundle) {
                                // The dialog is dropped from the local list and the screen closed
                                // only after the server accepts the removal. On error the screen
                                // stays open.
                                DialogsManager.get().removeDialog(mDialog.getDialogId());
                                finish();
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                showErrorDialog();
                            }
                        });
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    protected void updateStatus() {
        // The adapter draws each sender's online state per row, so the whole list is rebound.
        AbstractChatAdapter adapter = getChatAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected QBAbstractChat getChat() {
        return mGroupChat;
    }

    @Override
    protected boolean checkForSysMessage(List<QbMsg> chatMessageList) {
        return false;
    }

    @Override
    protected String getTypingMessage(Set<Integer> typingUserIDs) {
        // Uses the plural resource when more than one user is typing. Unknown users appear by raw
        // ID: {12} with no profile gives "12 " followed by the is_typing text.
        int typingRes = R.string.is_typing;
        if (typingUserIDs.size() > 1) {
            typingRes = R.string.are_typing;
        }
        ArrayList<String> nickNames = new ArrayList<>();
        for (Integer id : typingUserIDs) {
            Long wgUserID = QBUserManager.get().getWGUserID(id);
            WGProfile profile = wgUserID != null ? WGProfileManager.get().getProfile(wgUserID) : null;
            if (profile == null) {
                nickNames.add(String.valueOf(id));
            } else {
                nickNames.add(profile.getNickname());
            }
        }
        return TextUtils.join(", ", nickNames) + " " + getString(typingRes);
    }

    @Override
    protected AbstractChatAdapter createChatAdapter(List<QbMsg> messages, ILoadingAttachments loadingListener) {
        return new GroupChatAdapter(messages, loadingListener);
    }

    @Override
    protected void initList(List<QbMsg> chatHistory) {
        super.initList(chatHistory);
        // A message carried in the intent is sent once the history list exists.
        sendMessageFromIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as backing out of a child screen, change nothing.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if ((requestCode == 1) || (requestCode == 3)) {
                updateMembersList(data);
            }

            if (requestCode == 2) {
                updateDialogTitle(data);
            }
        }
    }

    private void updateDialogTitle(Intent data) {
        // The new name is applied to mDialog and the toolbar before the request is sent. The
        // request builder adds no push or pull operations.
        String newTitle = data.getStringExtra("NAME");

        mDialog.setName(newTitle);
        setDialogTitle();

        final QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        groupChatManager.updateDialog(mDialog, requestBuilder, new QBEntityCallback<QBDialog>() {
            @Override
            public void onSuccess(final QBDialog dialog, Bundle args) {
                // Other members learn about the rename only after the server update succeeds.
                sendChatRenamedMessage();
            }

            @Override
            public void onError(QBResponseException e) {
                showErrorDialog();
            }
        });
    }

    @Override
    protected void processSysMessage(QBChatMessage message) {
        // Each notification type changes mDialog and the toolbar in the same way as the matching
        // local action. Missing or unknown types are ignored.
        String notificationType = (String) message.getProperty("notification_type");
        if (!StringUtils.isEmpty(notificationType)) {
            if (ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__NAME.equals(notificationType)) {
                String newDialogName = (String) message.getProperty("room_name");
                mDialog.setName(newDialogName);
                setDialogTitle();

            }
            if (ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE.equals(notificationType)) {

                // An Integer argument selects List.remove(Object), so the sender is removed by
                // value, not by index.
                Integer senderID = message.getSenderId();
                mUsers.remove(senderID);
                mDialog.setOccupantsIds(mUsers);
                setMembersCount();

            }
            if (ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__ADDED_FRIENDS.equals(notificationType)) {
                // added_ids is a comma-separated ID list, and entries whose parsed value is not
                // positive are skipped; for example, "4,9" adds 4 and 9.
                String added_ids = (String) message.getProperty("added_ids");

                String[] ids = TextUtils.split(added_ids, ",");
                for (String id : ids) {
                    int userId = ConvertUtils.parseInt(id);
                    if (userId > 0) {
                        mUsers.add(userId);
                    }
                }
                mDialog.setOccupantsIds(mUsers);
                setMembersCount();
            }
            if (ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__REMOVED_FRIENDS.equals(notificationType)) {
                String removed_ids = (String) message.getProperty("removed_ids");
                String[] ids = TextUtils.split(removed_ids, ",");
                for (String id : ids) {
                    // A boxed Integer again selects removal by value, and IDs not in the list are
                    // ignored.
                    Integer userId = ConvertUtils.parseInt(id);
                    if (mUsers.contains(userId)) {
                        mUsers.remove(userId);
                    }
                }
                mDialog.setOccupantsIds(mUsers);
                setMembersCount();
            }
        }
    }

    /**
     * The rename notice carries no message text and no occupant IDs.
     */
    private void sendChatRenamedMessage() {
        String notificationType = ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__NAME;
        String message = null;
        Collection<Integer> occupantsIds = null;

        processSystemMessage(notificationType, message, occupantsIds);
    }

    /**
     * The message text is the joined nicknames of the affected IDs, and it is empty when none
     * resolve.
     */
    private void sendChatNewMembersMessage(Collection<Integer> occupantsIds) {
        String notificationType = ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__ADDED_FRIENDS;
        ArrayList<String> userNames = getUserNames(occupantsIds);
        String message = TextUtils.join(", ", userNames);

        processSystemMessage(notificationType, message, occupantsIds);
    }

    private void sendChatRemoveMembersMessage(Collection<Integer> occupantsIds) {
        String notificationType = ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__REMOVED_FRIENDS;
        ArrayList<String> userNames = getUserNames(occupantsIds);
        String message = TextUtils.join(", ", userNames);

        processSystemMessage(notificationType, message, occupantsIds);
    }

    /**
     * The notice is both sent to the room and shown in this screen's own list.
     */
    private void processSystemMessage(String notificationType, String message, Collection<Integer> occupantsIds) {
        QBChatMessage chatMessage = ChatNotificationUtils.createNotificationMessageForUpdateChat(this, mDialog,
                notificationType, message, occupantsIds);
        sendSystemMessage(this, chatMessage);
        showMessage(chatMessage);
    }


    private void updateMembersList(Intent data) {
        // Both the add screen and the members screen return the full wanted member list, not a
        // change set.
        ArrayList<Integer> friends = data.getIntegerArrayListExtra("FRIENDS");
        if (friends != null) {
            final ArrayList<Integer> oldList = mUsers;
            // The difference must be taken before mUsers is replaced, because
            // calculateMembersChange compares against the current mUsers.
            final Pair<Set<Integer>, Set<Integer>> differ = calculateMembersChange(friends);
            // Local state changes before the server answers; onError restores oldList.
            mUsers = friends;
            mDialog.setOccupantsIds(mUsers);
            final QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
            Set<Integer> added = differ.first;
            if (!added.isEmpty()) {
                requestBuilder.pushAll("occupants_ids", added.toArray());
                // Added users are sent the dialog-created notice before the server update
                // completes.
                ChatService.sendGroupDialogCreated(mDialog, added);
            }
            Set<Integer> removed = differ.second;
            if (!removed.isEmpty()) {
                requestBuilder.pullAll("occupants_ids", removed.toArray());
            }

            // The push and the pull go in one request, and the room notices follow only on
            // success.
            groupChatManager.updateDialog(mDialog, requestBuilder, new QBEntityCallback<QBDialog>() {
                @Override
                public void onSuccess(QBDialog d, Bundle args) {
                    setMembersCount();
                    Set<Integer> added = differ.first;
                    if (!added.isEmpty()) {
                        sendChatNewMembersMessage(added);
                    }
                    Set<Integer> removed = differ.second;
                    if (!removed.isEmpty()) {
                        sendChatRemoveMembersMessage(removed);
                    }
                }

                @Override
                public void onError(QBResponseException e) {
                    e.printStackTrace();
                    // Rolls back to the list held before the change. The toolbar count is updated
                    // only on success, so it needs no reset here.
                    mUsers = oldList;
                    mDialog.setOccupantsIds(mUsers);
                    Toast.makeText(GroupChatActivity.this, "Error occured while updating group chat members", Toast.LENGTH_SHORT).show();
                    CrashlyticsUtils.logException(e);
                }
            });
        }
    }

    /**
     * Returns the added and removed IDs between the current mUsers and friends. The own ID is
     * dropped from both sets, so the user is never pushed or pulled. For example, own ID 7, mUsers
     * [7, 8] and friends [8, 9] give added {9} and removed {}, because 7 is excluded.
     */
    private Pair<Set<Integer>, Set<Integer>> calculateMembersChange(ArrayList<Integer> friends) {
        Set<Integer> newMembers = new HashSet<>();
        for (Integer newFriendId : friends) {
            if (!mUsers.contains(newFriendId)) {
                newMembers.add(newFriendId);
            }
        }
        newMembers.remove(mPersonalQbId);

        Set<Integer> removedMembers = new HashSet<>();
        for (Integer removedFriendId : mUsers) {
            if (!friends.contains(removedFriendId)) {
                removedMembers.add(removedFriendId);
            }
        }
        removedMembers.remove(mPersonalQbId);

        return new Pair<>(newMembers, removedMembers);
    }

    /**
     * Stamps the dialog ID, the send time in milliseconds as a string, the markable flag and the
     * own sender ID, then sends through the room chat without joining. A lost connection is only
     * printed, so callers cannot tell that the send failed.
     */
    private void sendSystemMessage(Activity activity, QBChatMessage chatMessage) {
        try {
            long time = System.currentTimeMillis();
            chatMessage.setProperty("dialog_id", mDialog.getDialogId());
            chatMessage.setProperty("date_sent", "" + time);
            chatMessage.setMarkable(true);
            chatMessage.setSenderId(mPersonalQbId);
            mGroupChat.sendMessageWithoutJoin(chatMessage);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
}
