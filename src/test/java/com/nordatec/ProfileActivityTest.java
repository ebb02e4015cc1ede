/*
 * Tests the profile screen for accounts that stand in different relations to the signed-in player:
 * one only fetched from the server, a game friend, a roster friend and a player who is neither.
 * Each test signs in first and opens profiles by account id. It taps the quick message, contacts
 * and web profile buttons, then checks the started intents, the session's friend and blacklist
 * sets, and the state the QuickBlox backend stub ends in.
 */
package com.nordatec;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.dialogs.DialogsManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.messages.model.QBEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTest {

    /**
     * Waits until the quick message button has text, which is the sign that the profile has been
     * loaded and bound to the screen.
     */
    private static ProfileActivity open(long id) throws Exception {
        final ProfileActivity activity = start(ProfileActivity.class, new Intent().putExtra(ProfileActivity.EXTRA_ID, id));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.sendQuickMessage).length() > 0;
            }
        });
        return activity;
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drains the queue of started activities and returns the newest one, or null if there are
     * none. Calling it before a tap discards older starts, so the next call sees only what the tap
     * started.
     */
    private static Intent lastStarted() {
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        return intent;
    }

    /**
     * Removes the shown player. Tapping the contacts button asks for confirmation titled with the
     * user name, and after accepting, the button shows the add-to-friend drawable again.
     */
    private static void remove(ProfileActivity profile) {
        profile.findViewById(R.id.addToContacts).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.remove_friend_title, text(profile, R.id.userName)), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.drawable.btn_add_to_friend, shadowOf(((ImageView) profile.findViewById(R.id.addToContacts)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void profileNotStoredIsFetchedAndOffersAMessage() throws Exception {
        launchSignedIn();
        // Account 1006 is not in the local database yet, so its profile must come from the server.
        assertNull(GreenDaoHelper.get().getDaoSession().getWGProfileDao().load(1006L));
        ProfileActivity profile = open(1006);
        assertEquals("Support_Team", text(profile, R.id.userName));
        assertTrue(text(profile, R.id.lastSeen).startsWith(profile.getString(R.string.last_seen)));
        assertEquals(profile.getString(R.string.send_message), text(profile, R.id.sendQuickMessage));
        lastStarted();
        profile.findViewById(R.id.sendQuickMessage).performClick();
        Intent chat = lastStarted();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1006L, chat.getLongExtra(ProfileActivity.EXTRA_ID, 0));
        profile.findViewById(R.id.viewProfileButton).performClick();
        assertTrue(lastStarted().getDataString().endsWith("/community/accounts/1006"));

        // The clan tag of 1002 is shown in brackets and coloured #E0A010 through its first
        // ForegroundColorSpan.
        Spanned clan = (Spanned) ((TextView) open(1002).findViewById(R.id.userClan)).getText();
        assertEquals("[STEEL]", clan.toString());
        assertEquals(Color.parseColor("#E0A010"), clan.getSpans(0, clan.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // For account 1999 the test only needs some alert dialog to appear.
        start(ProfileActivity.class, new Intent().putExtra(ProfileActivity.EXTRA_ID, 1999L));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
    }

    @Test
    public void removingAGameFriendBlacklistsAndARosterFriendUnsubscribes() throws Exception {
        launchSignedIn();
        final int me = WGUserSession.get().getSignInUserId();
        // Backend user 15 subscribes to the signed-in user, and the roster friends set is filled
        // once the app receives this.
        QBBackend.get().actAs(15).subscribe(me);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WGUserSession.get().getRosterFriends() != null;
            }
        });
        // A private dialog from user 15 is registered so that the removal message can be found in
        // it later.
        QBDialog dialog = QBBackend.get().actAs(15).createDialog(QBDialogType.PRIVATE, null, me);
        DialogsManager.get().addDialog(dialog);

        // Removing game friend 1003 drops it from the game friends and blacklists it. The
        // blacklist is also written as the signed-in QuickBlox user's custom data, while the
        // roster keeps 1006.
        remove(open(1003));
        assertFalse(WGUserSession.get().getWGFriends().contains(1003L));
        assertEquals(Collections.singleton(1003L), WGUserSession.get().getBlacklisted());
        assertEquals("[1003]", QBBackend.get().getUserByLogin("1001").getCustomData());
        assertEquals(Collections.singleton(1006L), WGUserSession.get().getRosterFriends());

        // Removing roster friend 1006 empties the roster and, on a worker thread, ends user 15's
        // subscription. It also posts chat_remove_friend_msg as the dialog's last message, and the
        // blacklist stays as before.
        remove(open(1006));
        assertTrue(WGUserSession.get().getRosterFriends().isEmpty());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !QBBackend.get().contains(15, me);
            }
        });
        List<QBChatMessage> messages = QBBackend.get().actAs(15).getMessages(dialog.getDialogId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_remove_friend_msg, "Commander_One"),
                messages.get(messages.size() - 1).getBody());
        assertEquals(Collections.singleton(1003L), WGUserSession.get().getBlacklisted());
    }

    @Test
    public void inviteIsSharedAndTheInviteesSignUpNotifiesTheInviter() throws Exception {
        launchSignedIn();
        final int me = WGUserSession.get().getSignInUserId();
        ProfileActivity profile = open(1004);
        // Account 1004 is neither kind of friend, so the quick message button offers an invite.
        // The invite opens a chooser whose wrapped intent carries the invite text.
        assertEquals(profile.getString(R.string.invite_message), text(profile, R.id.sendQuickMessage));
        lastStarted();
        profile.findViewById(R.id.sendQuickMessage).performClick();
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(profile.getString(R.string.invite_msg, "Commander_One")));
        idle();

        // Switches the stored credentials to account 1004 and runs the splash again, as if the
        // invited player signed up on this device.
        WGUserSession.get().clearCreds();
        WGUserSession.get().saveCreds("token-1004", "Quiet_Fox", 1004, System.currentTimeMillis() / 1000 + 86400);
        WGUserSession.get().setCreatedAt(1400000300);
        start(SplashActivity.class, new Intent());
        nextStarted(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first event that mentions wgId 1004 and goes to the inviter decides the
                // result, through its newUser type.
                for (QBEvent event : QBBackend.get().getPushEvents()) {
                    if (event.getMessage().contains("\"wgId\":1004") && event.getUserIds().contains(me)) {
                        return event.getMessage().contains("\"type\":\"newUser\"");
                    }
                }
                return false;
            }
        });
    }
}
