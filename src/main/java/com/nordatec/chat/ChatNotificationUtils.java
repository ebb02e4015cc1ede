/*
 * Builds QuickBlox chat messages that serve as system notifications for friend requests and group
 * chat changes, and turns received ones back into display text. Each notification carries
 * save_to_history set to "1", a notification_type code and, for group changes, extra properties
 * such as the room name or comma-joined user ids. Bodies are formatted from string resources with
 * the signed-in user's nickname from WGUserSession. On the receiving side,
 * getUserFriendlySysMessage rebuilds rename text from those properties instead of using the stored
 * body.
 */
package com.nordatec.chat;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.nordatec.R;
import com.nordatec.helper.ContextHolder;
import com.nordatec.wg.WGUserSession;

import java.util.Collection;

public class ChatNotificationUtils {


    /**
     * Keys of the custom properties set on a message; getUserFriendlySysMessage reads them back
     * with the same strings.
     */
    public static final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";
    public static final String PROPERTY_ROOM_PHOTO = "room_photo";
    public static final String PROPERTY_ROOM_JID = "room_jid";
    public static final String PROPERTY_DIALOG_ID = "dialog_id";
    public static final String PROPERTY_OCCUPANTS_IDS = "occupants_ids";
    public static final String PROPERTY_ROOM_NAME = "room_name";
    public static final String PROPERTY_DATE_SENT = "date_sent";
    public static final String PROPERTY_ROOM_ADDED = "added_ids";
    public static final String PROPERTY_ROOM_REMOVED = "removed_ids";
    public static final String PROPERTY_ROOM_LEAVE = "deleted_id";
    public static final String PROPERTY_NICK_NAME = "sender_nick_name";
    public static final String PROPERTY_NOTIFICATION_TYPE = "notification_type";

    /**
     * Value stored under save_to_history on every message built here.
     */
    public static final String VALUE_SAVE_TO_HISTORY = "1";

    /**
     * Each code is written under notification_type and compared with String.equals, so the exact
     * text matters.
     */
    public static final String PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REQUEST = "4";
    public static final String PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_ACCEPT = "5";
    public static final String PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REJECT = "6";
    public static final String PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REMOVE = "7";

    /**
     * createNotificationMessageForUpdateChat acts on LEAVE, NAME, ADDED_FRIENDS and
     * REMOVED_FRIENDS; with any other code it returns the base message.
     */
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__GROUP_CHAT_CREATE = "1";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__GROUP_CHAT_UPDATE = "2";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__CREATE = "25";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__NAME = "22";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__PHOTO = "23";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__ADDED_FRIENDS = "20";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__REMOVED_FRIENDS = "21";
    public static final String PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE = "24";

    // FRIENDS REQUEST

    public static QBChatMessage createNotificationMessageForFriendsRequest(Context context){
        // The four friend helpers differ only in their type code and body resource, and each
        // resource is formatted with the sender's nickname.
        return createChatMessageForFriendsRequests(context,PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REQUEST,  R.string.chat_send_invite_msg);
    }
    public static QBChatMessage createNotificationMessageForAcceptFriendsRequest(Context context){
        return createChatMessageForFriendsRequests(context,PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_ACCEPT,  R.string.chat_accept_invite_msg);
    }
    public static QBChatMessage createNotificationMessageForRejectFriendsRequest(Context context){
        return createChatMessageForFriendsRequests(context,PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REJECT,  R.string.chat_decline_invite_msg);
    }
    public static QBChatMessage createNotificationMessageForRemoveFriendsRequest(Context context){
        return createChatMessageForFriendsRequests(context,PROPERTY_TYPE_TO_PRIVATE_CHAT__FRIENDS_REMOVE,  R.string.chat_remove_friend_msg);
    }

    /**
     * Only builds the message: it has a body and two properties, and nothing here sends it.
     */
    private static QBChatMessage createChatMessageForFriendsRequests(Context context,String notificationType, int resTextString) {
        String myNickName = WGUserSession.get().getNickname();
        QBChatMessage qbChatMessage = new QBChatMessage();
        qbChatMessage.setBody(context.getString(resTextString,myNickName));
        qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_SAVE_TO_HISTORY,  ChatNotificationUtils.VALUE_SAVE_TO_HISTORY);
        qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_NOTIFICATION_TYPE,  notificationType);
        return qbChatMessage;
    }

    // CHAT NOTIFICATION
    public static QBChatMessage createNotificationMessageForUpdateChat(Context context,QBDialog qbDialog, String  typeToUpdateChat){
       // Passes an empty names string and null ids, so it fits the leave and rename types, which
       // read neither.
       return createNotificationMessageForUpdateChat(context,qbDialog,typeToUpdateChat,"",null);
    }

    public static QBChatMessage createNotificationMessageForUpdateChat(Context context,QBDialog qbDialog, String  typeToUpdateChat,String friensNamesString,Collection<Integer> friendsIds){
        // Every message gets save_to_history and the sender's nickname. The type checks below are
        // separate ifs, but since the codes differ at most one matches. An unmatched type leaves
        // the message with no body and no notification_type.
        int myId = WGUserSession.get().getSignInUserId();
        QBChatMessage qbChatMessage = new QBChatMessage();
        qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_SAVE_TO_HISTORY,  ChatNotificationUtils.VALUE_SAVE_TO_HISTORY);
        String myNickName = WGUserSession.get().getNickname();
        qbChatMessage.setProperty(PROPERTY_NICK_NAME, myNickName);

        // LEAVE CHAT
        if(typeToUpdateChat.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE)){
            // The leaving user is always the signed-in one, written as a decimal string.
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_LEAVE, String.valueOf(myId));
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_NOTIFICATION_TYPE,  ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE);
            qbChatMessage.setBody(context.getString(R.string.chat_leave_room_msg, myNickName));
        }

        // UPDATE CHAT NAME
        if(typeToUpdateChat.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__NAME)){
            // Reads the name from qbDialog, so the dialog must already carry the new name when
            // this is called.
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_NAME, qbDialog.getName());
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_NOTIFICATION_TYPE,  ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__NAME);
            qbChatMessage.setBody(context.getString(R.string.chat_renamed_msg, myNickName));
        }

        // UPDATE CHAT ADD USERS
        if(typeToUpdateChat.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__ADDED_FRIENDS)){
            // Ids are comma-joined in collection order; for example, 12 and 34 give "12,34". The
            // names string only feeds the body text.
            String roomAdded = TextUtils.join(",", friendsIds);
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_NAME, qbDialog.getName());
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_ADDED, roomAdded);
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_NOTIFICATION_TYPE,  ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__ADDED_FRIENDS);
            qbChatMessage.setBody(context.getString(R.string.chat_added_members_msg, myNickName, friensNamesString));
        }

        // UPDATE CHAT REMOVE USERS
        if(typeToUpdateChat.equals(ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__REMOVED_FRIENDS)){
            // Same format as the added list, but stored under removed_ids.
            String roomRemoved = TextUtils.join(",", friendsIds);
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_NAME, qbDialog.getName());
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_ROOM_REMOVED, roomRemoved);
            qbChatMessage.setProperty(ChatNotificationUtils.PROPERTY_NOTIFICATION_TYPE,  ChatNotificationUtils.PROPERTY_TYPE_TO_GROUP_CHAT__REMOVED_FRIENDS);
            qbChatMessage.setBody(context.getString(R.string.chat_removed_members_msg, myNickName, friensNamesString));
        }

        return qbChatMessage;
    }


    /**
     * Only rename notifications are rebuilt, from this device's resources and the room_name
     * property. The you-form is used when the sender id equals the signed-in user's id. Every
     * other message, leave notices included, returns its body as sent.
     */
    public static String getUserFriendlySysMessage(QBChatMessage chatMessage) {
        Object type = chatMessage.getProperty(PROPERTY_NOTIFICATION_TYPE);
        boolean ownMessage = chatMessage.getSenderId().equals(WGUserSession.get().getSignInUserId());
        Resources resources = ContextHolder.getContext().getResources();
        String message;
        if (PROPERTY_TYPE_TO_GROUP_CHAT__NAME.equals(type)) {
            // The property is cast to String, so it must have been stored as text, as
            // createNotificationMessageForUpdateChat does.
            String roomName = (String) chatMessage.getProperty(PROPERTY_ROOM_NAME);
            if (ownMessage) {
                message = resources.getString(R.string.chat_you_renamed_message, roomName);
            } else {
                String nickName = (String) chatMessage.getProperty(PROPERTY_NICK_NAME);
                message = resources.getString(R.string.chat_renamed_message, nickName, roomName);
            }
        } else if (PROPERTY_TYPE_TO_GROUP_CHAT__LEAVE.equals(type)){
            message = chatMessage.getBody();
        }else{
            message = chatMessage.getBody();
        }
        return message;
    }
}
