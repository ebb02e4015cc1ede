/*
 * Tests that the push listener service turns each incoming push into a notification whose tap
 * intent opens the right screen, according to the push's type and content. receive starts the
 * service on one push and returns the tap intent of the newest notification. push builds the
 * intent in the shape the platform delivers, and the last test checks that a push with no message
 * only produces a log entry.
 */
package com.nordatec.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordatec.AppTest;
import com.nordatec.ProfileActivity;
import com.nordatec.SplashActivity;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.helper.GsonHelper;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GcmPushListenerServiceTest extends AppTest {

    /** Runs the listener on the push as Play services hands it over; returns the content intent shown. */
    private static Intent receive(Intent push) {
        // Clearing all notifications first means the last one shown belongs to this push, and null
        // means none was shown.
        NotificationUtils.hideAllNotifications(RuntimeEnvironment.getApplication());
        // startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(GcmPushListenerService.class, push).create().startCommand(0, 1);
        List<Notification> shown = notifications();
        // The shadow of the PendingIntent gives back the Intent it wraps.
        return shown.isEmpty() ? null : shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent push(String message, String... fields) {
        // The fields are name/value pairs, so push("{}", "type", "newUser") adds the extra
        // type=newUser. An odd number of fields would make fields[i + 1] run past the end.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "quickblox").putExtra("message", message);
        for (int i = 0; i < fields.length; i += 2) {
            intent.putExtra(fields[i], fields[i + 1]);
        }
        return intent;
    }

    @Test
    public void aNewChatPushFromAnotherPlayerOpensThatChat() throws Exception {
        launchSignedIn();
        int me = WGUserSession.get().getSignInUserId();
        // User 11 pushes a NewChat JSON to the signed-in user. The service start this causes is
        // taken from the application's queue of started services.
        QBBackend.get().actAs(11).push(GsonHelper.getString(new NewChat(1002, 11, "dialog-7", "Steel_Wolf")), me);
        idle();
        Intent opens = receive(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(PrivateChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1002L, opens.getLongExtra("detail:id", 0));
        assertEquals(11, opens.getIntExtra("detail:qbid", 0));
        assertEquals("dialog-7", opens.getStringExtra("dialogId"));
        assertTrue(opens.getBooleanExtra("FROM_NOTFICATION", false));
    }

    @Test
    public void pushesAreRoutedByType() throws Exception {
        // With a "{}" message, the type extra decides where the notification leads.
        Intent opens = receive(push("{}", "type", "newUser", "wgId", "1004", "qbId", "100", "nickname", "Quiet_Fox"));
        assertEquals(ProfileActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1004L, opens.getLongExtra("detail:id", 0));

        opens = receive(push("{}", "type", "newGroupChat", "roomId", "room-1@muc.chat", "dialogId", "dialog-8", "nickname", "Steel_Wolf"));
        assertEquals(GroupChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("room-1@muc.chat", opens.getStringExtra("roomJID"));
        assertEquals("dialog-8", opens.getStringExtra("dialogId"));

        // A push with no type whose JSON has an open_url action becomes a VIEW intent for that
        // URL.
        opens = receive(push("{\"action\":\"open_url\",\"url\":\"https://example.invalid/news\",\"msg\":\"Read\"}"));
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.invalid/news", opens.getDataString());

        // Any other type opens the splash screen and passes the raw message text along.
        opens = receive(push("Server maintenance tonight", "type", "other"));
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Server maintenance tonight", opens.getStringExtra("message"));
    }

    @Test
    public void aPushWithNoMessageIsOnlyLogged() throws Exception {
        Intent opens = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "quickblox"));
        assertEquals(null, opens);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // The log entry counts only if its throwable carries exactly this message.
            logged |= item.throwable != null && "No message in notification".equals(item.throwable.getMessage());
        }
        assertTrue(logged);
    }
}
