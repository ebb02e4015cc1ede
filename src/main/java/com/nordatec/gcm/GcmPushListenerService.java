/*
 * Receives push messages and turns each into at most one notification through NotificationUtils. A
 * "type" field is checked first, and new user, new private chat and new group chat each open their
 * own screen with IDs taken from the push. Pushes without a known type fall back to the "message"
 * text. That text is either an open-URL payload, shown as a link notification, or plain text that
 * opens the splash screen. An empty message is only reported to the crash logger.
 */
package com.nordatec.gcm;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.SplashActivity;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.helper.GsonHelper;
import com.nordatec.utils.ConvertUtils;
import com.nordatec.utils.StringUtils;

public class GcmPushListenerService extends GcmListenerService {

    private static final String TAG = GcmPushListenerService.class.getSimpleName();

    /**
     * Every plain-text push uses this ID, so each new one replaces the last that is still on
     * screen.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString(GcmConsts.EXTRA_GCM_MESSAGE);

        Log.v(TAG, "From: " + from);
        Log.v(TAG, "Message: " + message);


        String type = data.getString("type");


        // Each typed branch returns, so a recognised type never reaches the message handling
        // below, while an unknown type falls through to it.
        if (!StringUtils.isEmpty(type)) {
            if (type.equals("newUser")) {
                long userId = ConvertUtils.parseLong(data.getString("wgId"));
                int qbId = ConvertUtils.parseInt(data.getString("qbId"));
                String nickname = data.getString("nickname");
                Bundle bundle = new Bundle();
                bundle.putLong("detail:id", userId);
                bundle.putBoolean("FROM_NOTFICATION", true);
                // The notification is keyed by qbId, so repeated pushes about one user update a
                // single notification rather than stacking.
                NotificationUtils.showNotification(this,
                        ProfileActivity.class,
                        getString(R.string.new_user_notify, nickname),
                        bundle,
                        qbId);
                return;
            }
            if (type.equals("newPrivateChat")) {
                long userId = ConvertUtils.parseLong(data.getString("wgId"));
                int qbId = ConvertUtils.parseInt(data.getString("qbId"));
                String dialogId = data.getString("dialogId");
                String nickname = data.getString("nickname");
                Bundle bundle = new Bundle();
                bundle.putLong("detail:id", userId);
                bundle.putInt("detail:qbid", qbId);
                bundle.putBoolean("FROM_NOTFICATION", true);
                bundle.putString("dialogId", dialogId);
                // Using the dialog ID hash as notification ID keeps one notification per
                // conversation; the group branch does the same with the room ID.
                NotificationUtils.showNotification(this,
                        PrivateChatActivity.class,
                        getString(R.string.new_private_chat_notify, nickname),
                        bundle,
                        dialogId.hashCode());
                return;
            }
            if (type.equals("newGroupChat")) {
                String roomId = data.getString("roomId");
                String nickname = data.getString("nickname");
                String dialogId = data.getString("dialogId");
                Bundle bundle = new Bundle();
                bundle.putString("roomJID", roomId);
                bundle.putBoolean("FROM_NOTFICATION", true);
                bundle.putString("dialogId", dialogId);
                NotificationUtils.showNotification(this,
                        GroupChatActivity.class,
                        getString(R.string.new_group_chat_notify, nickname),
                        bundle,
                        roomId.hashCode());
                return;
            }
        }


        // No notification is shown here; the raw bundle is logged and a non-fatal exception is
        // recorded for diagnosis.
        if (StringUtils.isEmpty(message)) {
            Crashlytics.log("Notification recieved");
            Crashlytics.log(data.toString());
            Crashlytics.logException(new IllegalArgumentException("No message in notification"));
        } else {
            try {
                ActionablePush push = GsonHelper.parse(message, ActionablePush.class);
                // Only action open_url is acted on, posting a link notification under fixed ID 12;
                // a null parse result or any other action falls through to plain text.
                if (push != null && !StringUtils.isEmpty(push.getAction()) && push.getAction().equals(ActionablePush.Actions.OPEN_URL.getAction())) {
                    NotificationUtils.showNotification(this,
                            push.getMsg(), push.getUrl(), 12);
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            showBaseNotification(message);

        }

    }

    protected void showBaseNotification(String message) {
        NotificationUtils.showNotification(this,
                SplashActivity.class, message, null, NOTIFICATION_ID);
    }
}
