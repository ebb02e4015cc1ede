/*
 * Opens the chat screen that matches a cached dialog's type, passing the dialog and an optional
 * message to send. Private dialogs open the private chat with the opponent's app user id. Public
 * groups open the clan chat only when they belong to the signed-in user's clan. Any other type
 * opens the group chat with its occupant ids.
 */
package com.nordatec.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.nordatec.chat.ClanChatActivity;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.model.WGClan;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;

public class SelectDialogHelper {
    public static void openDialog(Activity activity, CachedDialog dialog) {
        // Same as the three-argument form, with no message to send.
        openDialog(activity, dialog, null);
    }

    public static void openDialog(Activity activity, CachedDialog dialog, String msg) {
        if (activity == null) return;

        QBDialog qbDialog = DialogsManager.createQBDialog(dialog);
        if (qbDialog.getType() == QBDialogType.PRIVATE) {
            startPrivateChat(activity, qbDialog, msg);
        } else if (qbDialog.getType() == QBDialogType.PUBLIC_GROUP) {
            WGClan clan = WGUserSession.get().getClan();
            // The dialog name is parsed as a clan id and compared with the user's clan. When no
            // clan is set or the ids differ, nothing is opened.
            if (clan != null && clan.getClanId() == ConvertUtils.parseLong(dialog.getName())) {
                startClanChat(activity, qbDialog, msg);
            }
        } else {
            startGroupChat(activity, qbDialog, msg);
        }
    }

    private static void startGroupChat(Activity activity, QBDialog dialog, String msg) {
        Intent intent = new Intent(activity, GroupChatActivity.class);
        intent.putExtra("dialog", dialog);
        ArrayList<Integer> occupants = dialog.getOccupants();

        // Occupant ids are also passed on their own under "FRIENDS".
        intent.putIntegerArrayListExtra("FRIENDS", occupants);
        intent.putExtra("message_toSend", msg);
        ActivityCompat.startActivity(activity, intent, null);
    }

    private static void startClanChat(Activity activity, QBDialog dialog, String msg) {
        Intent intent = new Intent(activity, ClanChatActivity.class);
        intent.putExtra("dialog", dialog);

        intent.putExtra("message_toSend", msg);
        ActivityCompat.startActivity(activity, intent, null);
    }

    private static void startPrivateChat(Activity activity, QBDialog dialog, String msg) {
        ChatService.getInstance();
        Integer opponentId = ChatService.getOpponentIDForPrivateDialog(dialog);
        // The opponent's QuickBlox id is mapped to the app's user id. This can be null for a user
        // not yet known, and it is passed on as is.
        Long wgUserId = QBUserManager.get().getWGUserID(opponentId);

        Intent intent = new Intent(activity, PrivateChatActivity.class);
        intent.putExtra("detail:id", wgUserId);
        intent.putExtra("dialog", dialog);
        intent.putExtra("message_toSend", msg);
        ActivityCompat.startActivity(activity, intent, null);
    }
}
