/*
 * Checks the push events the app sends through the backend when dialogs are created and when an
 * account signs in for the first time. pushes filters the recorded events by the type field of
 * their JSON message and fills a parallel list with each event's receiver ids, and waitForPush
 * polls until one of a type exists. dialogOf finds a user's dialog of a type. invite records
 * invitations as custom objects before signUp drives the sign-in screen.
 */
package com.nordatec.quickblox;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordatec.MainActivity;
import com.nordatec.PreLoginActivity;
import com.nordatec.R;
import com.nordatec.api.Api;
import com.nordatec.SplashActivity;
import com.nordatec.chat.ChatJobTest;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushesSentTest extends ChatJobTest {

    /**
     * receivers gets one entry per matched event, at the same index as its message in the result,
     * so callers pass an empty list and read both side by side.
     */
    private static List<JsonObject> pushes(String type, List<List<Integer>> receivers) {
        List<JsonObject> result = new ArrayList<>();
        for (QBEvent event : QBBackend.get().getPushEvents()) {
            JsonObject message = JsonParser.parseString(event.getMessage()).getAsJsonObject();
            if (type.equals(message.get("type").getAsString())) {
                result.add(message);
                receivers.add(new ArrayList<>(event.getUserIds()));
            }
        }
        return result;
    }

    private static void waitForPush(final String type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A throwaway receivers list is passed because only whether a matching push exists
                // matters here.
                return !pushes(type, new ArrayList<List<Integer>>()).isEmpty();
            }
        });
    }

    private static QBDialog dialogOf(int user, QBDialogType type) {
        for (QBDialog dialog : QBBackend.get().actAs(user).getDialogs()) {
            if (dialog.getType() == type) {
                return dialog;
            }
        }
        // Null when the user sees no dialog of that type.
        return null;
    }

    private static void invite(int who, long whom) throws Exception {
        // A fresh session signed in as the seed user writes the invite object.
        QBBackend.get().createSession();
        QBBackend.get().signIn(new QBUser("1006", "seed-password"));
        QBCustomObject invite = new QBCustomObject();
        invite.setClassName("invites");
        // who is a backend user id and whom the account id being invited, as the tests pass them.
        invite.put("who", who);
        invite.put("whom", whom);
        QBBackend.get().createObject(invite);
    }

    /**
     * The first sign-in of the account on the sign-in screen, with the redirect its login page gives.
     */
    private static void signUp(long accountId, String nickname) throws Exception {
        start(SplashActivity.class, new Intent());
        PreLoginActivity login = start(PreLoginActivity.class, nextStarted(PreLoginActivity.class));
        shadowOf((ListView) login.findViewById(R.id.regions)).performItemClick(1);
        login.findViewById(R.id.sign_in).performClick();
        WebView web = (WebView) login.findViewById(R.id.webView);
        // The web view client is handed the login page's redirect directly, carrying the token,
        // nickname, account id and an expiry of the current time in seconds plus 86400, one day
        // ahead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Api.getRedirectUrl() + "?status=ok&access_token=token-"
                + accountId + "&nickname=" + nickname + "&account_id=" + accountId + "&expires_at=" + (System.currentTimeMillis() / 1000 + 86400));
        nextStarted(MainActivity.class);
    }

    @Test
    public void newDialogsPushToTheirParticipants() throws Exception {
        launchSignedIn();
        start(PrivateChatActivity.class, new Intent().putExtra("detail:id", 1003L));
        start(GroupChatActivity.class, new Intent().putIntegerArrayListExtra("FRIENDS", new ArrayList<>(Arrays.asList(11, 16))));
        waitForPush("newPrivateChat");
        waitForPush("newGroupChat");
        List<List<Integer>> receivers = new ArrayList<>();
        JsonObject chat = pushes("newPrivateChat", receivers).get(0);
        // The private chat opened for account 1003 pushes only to backend user 12, who sees the
        // new dialog.
        assertEquals(Arrays.asList(12), receivers.get(0));
        assertEquals(dialogOf(12, QBDialogType.PRIVATE).getDialogId(), chat.get("dialogId").getAsString());
        receivers.clear();
        JsonObject group = pushes("newGroupChat", receivers).get(0);
        // The group push goes to both picked friends, in any order, and carries the dialog id,
        // room jid and creator nickname.
        assertEquals(new HashSet<>(Arrays.asList(11, 16)), new HashSet<>(receivers.get(0)));
        QBDialog created = dialogOf(16, QBDialogType.GROUP);
        assertEquals(created.getDialogId(), group.get("dialogId").getAsString());
        assertEquals(created.getRoomJid(), group.get("roomId").getAsString());
        assertEquals("Commander_One", group.get("nickname").getAsString());
    }

    @Test
    public void signUpTellsFriendsWithAccountsAndInvitersOnce() throws Exception {
        invite(15, 1001);
        // Two invitations target account 1001; the one from 99 targets another account and must
        // not count.
        invite(11, 1001);
        invite(99, 1004);
        signUp(1001, "Commander_One");
        waitForPush("newUser");
        List<List<Integer>> receivers = new ArrayList<>();
        JsonObject push = pushes("newUser", receivers).get(0);
        assertEquals(1, receivers.size());
        assertEquals(new HashSet<>(Arrays.asList(11, 12, 14, 15, 16)), new HashSet<>(receivers.get(0)));
        // Five ids in a list whose set also has five members means no receiver is repeated.
        assertEquals(5, receivers.get(0).size());
        // The push names the new user by backend id and by account id.
        assertEquals(WGUserSession.get().getSignInUserId(), push.get("qbId").getAsInt());
        assertEquals(1001, push.get("wgId").getAsLong());
    }

    @Test
    public void signUpWithNobodyToTellSendsNoPush() throws Exception {
        invite(15, 1001);
        signUp(1004, "Quiet_Fox");
        assertTrue(WGUserSession.get().getSignInUserId() >= 100);
        idle();
        // The only invitation targets account 1001, so signing up account 1004 leaves no push
        // event at all after idling.
        assertEquals(0, QBBackend.get().getPushEvents().size());
    }
}
