/*
 * Drives group chats through GroupChatActivity: creating one from picked friend ids, sending and
 * receiving, adding, removing and renaming through the menu screens, rolling back a failed change,
 * and leaving. Each change is checked three ways: the rendered screen, the notices stored in the
 * dialog history as player 12 sees them (type 20 added, 21 removed, 22 renamed) and the push
 * events. The newGroup(), stored() and listed() helpers wrap the ChatJobTest screen helpers used
 * throughout.
 */
package com.nordatec.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupChatActivityTest extends ChatJobTest {

    /**
     * Opens a group chat with the friends as the chats list does after picking several.
     */
    private static GroupChatActivity newGroup(Integer... friends) throws Exception {
        // The ids travel as the "FRIENDS" integer list, and the wait ends on mDialog because the
        // dialog exists only some time after start() returns, while callers read its id right
        // away.
        final GroupChatActivity chat = start(GroupChatActivity.class,
                new Intent().putIntegerArrayListExtra("FRIENDS", new ArrayList<>(Arrays.asList(friends))));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.mDialog != null;
            }
        });
        return chat;
    }

    /**
     * Searches only the dialogs player 12 can list, so the group must include player 12; returns
     * null when the id is not found.
     */
    private static QBDialog stored(String dialogId) {
        for (QBDialog dialog : QBBackend.get().actAs(12).getDialogs()) {
            if (dialog.getDialogId().equals(dialogId)) {
                return dialog;
            }
        }
        return null;
    }

    private static List<String> listed(GroupMembersActivity members) {
        return texts(members.findViewById(R.id.friendsList));
    }

    @Test
    public void groupOfPickedFriendsChatsAndChangesItsMembers() throws Exception {
        launchSignedIn();
        GroupChatActivity chat = newGroup(11, 12);
        String id = chat.mDialog.getDialogId();
        // The title joins the creator and the picked players in order, and the count includes the
        // creator: two picked friends give "3 participants".
        assertTrue(screen(chat).containsAll(Arrays.asList("Commander_One, Steel_Wolf, Iron_Bear", "3 participants")));
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        send(chat, "Hello group");
        assertTrue(hasBody(wolf.getMessages(id), "Hello group"));
        wolf.send(id, message("Hi all"));
        // The notice body does not hold the new name; the shown line is built from
        // sender_nick_name and room_name, and the title switches to the room_name "Wolves".
        wolf.send(id, message("Steel_Wolf renamed the chat.", "notification_type", "22", "room_name", "Wolves",
                "sender_nick_name", "Steel_Wolf"));
        assertTrue(screen(chat).containsAll(Arrays.asList("Wolves", "Hi all", "Steel_Wolf renamed the chat to \"Wolves\".")));

        SelectFriendsActivity picker = menu(chat, R.id.action_add, SelectFriendsActivity.class);
        tapRow((ListView) picker.findViewById(R.id.friendsList), "Night_Hawk");
        accept(picker, chat);
        assertTrue(screen(chat).containsAll(Arrays.asList("4 participants", "Commander_One added Night_Hawk to the chat.")));
        // The newest push event is a "newGroupChat" message sent only to the added member, user
        // 16, not to the existing occupants.
        QBEvent told = QBBackend.get().getPushEvents().get(QBBackend.get().getPushEvents().size() - 1);
        assertTrue(told.getMessage().contains("newGroupChat"));
        assertEquals(Arrays.asList(16), new ArrayList<>(told.getUserIds()));

        GroupMembersActivity members = menu(chat, R.id.action_members, GroupMembersActivity.class);
        assertTrue(listed(members).containsAll(Arrays.asList("Steel_Wolf", "Iron_Bear", "Night_Hawk")));
        tapRow((ListView) members.findViewById(R.id.friendsList), "Steel_Wolf");
        accept(members, chat);
        assertTrue(screen(chat).containsAll(Arrays.asList("3 participants", "Commander_One removed Steel_Wolf from the chat.")));

        RenameGroupActivity rename = menu(chat, R.id.action_rename, RenameGroupActivity.class);
        EditText name = (EditText) rename.findViewById(R.id.editText);
        // The rename screen opens prefilled with the current name, which must be the one taken
        // from player 11's notice.
        assertEquals("Wolves", name.getText().toString());
        name.setText("Tankers");
        accept(rename, chat);
        // On the renamer's own screen the line reads "You renamed…" with the new name, while the
        // stored notice checked below uses the nickname and leaves the name out.
        assertTrue(screen(chat).containsAll(Arrays.asList("Tankers", "You renamed the chat to \"Tankers\".")));

        QBDialog group = stored(id);
        assertEquals("Tankers", group.getName());
        // Compared as sets, so occupant order is not tested; 11 is gone after the removal and 16
        // is in after the add.
        assertEquals(new HashSet<>(Arrays.asList(100, 12, 16)), new HashSet<>(group.getOccupants()));
        List<String> notices = new ArrayList<>();
        for (QBChatMessage message : QBBackend.get().actAs(12).getMessages(id)) {
            notices.add(message.getProperty("notification_type") + " " + message.getBody());
        }
        // Each stored notice is read as "type body", which ties every change to its notification
        // type.
        assertTrue(notices.containsAll(Arrays.asList("20 Commander_One added Night_Hawk to the chat.",
                "21 Commander_One removed Steel_Wolf from the chat.", "22 Commander_One renamed the chat.")));
    }

    @Test
    public void failedMemberChangeIsRolledBack() throws Exception {
        launchSignedIn();
        GroupChatActivity chat = newGroup(11, 12);
        // Every backend call fails while Night_Hawk is being added.
        QBBackend.get().setFailure(new QBResponseException(0, "Connection failed. Please check your internet connection."));
        SelectFriendsActivity picker = menu(chat, R.id.action_add, SelectFriendsActivity.class);
        tapRow((ListView) picker.findViewById(R.id.friendsList), "Night_Hawk");
        accept(picker, chat);
        assertEquals("Error occured while updating group chat members", ShadowToast.getTextOfLatestToast());
        // The failure is cleared before the checks, so the unchanged count, the missing notice and
        // the members list show that the local change was undone, not that a reload failed.
        QBBackend.get().setFailure(null);
        List<String> shown = screen(chat);
        assertTrue(shown.contains("3 participants"));
        assertFalse(shown.contains("Commander_One added Night_Hawk to the chat."));
        GroupMembersActivity members = menu(chat, R.id.action_members, GroupMembersActivity.class);
        assertTrue(listed(members).contains("Steel_Wolf"));
        assertFalse(listed(members).contains("Night_Hawk"));
    }

    @Test
    public void leftGroupLeavesTheChatsListAndReopensAsNotAMember() throws Exception {
        MainActivity main = launchSignedIn();
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        // Player 11 creates the group with player 12 and the signed-in player, so the signed-in
        // player is a member but not the creator.
        QBDialog group = wolf.createDialog(QBDialogType.GROUP, "Wolves", 12, WGUserSession.get().getSignInUserId());
        wolf.send(group.getDialogId(), message("Welcome"));
        ListView chats = openChats(main);
        tapRow(chats, "Wolves");
        Intent opened = nextStarted(GroupChatActivity.class);
        // The activity is built through an ActivityController rather than start() so the test can
        // take it through pause, stop and destroy after leaving.
        ActivityController<GroupChatActivity> controller = Robolectric.buildActivity(GroupChatActivity.class, opened).setup();
        final GroupChatActivity chat = controller.get();
        assertTrue(screen(chat).containsAll(Arrays.asList("Wolves", "Welcome")));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_leave));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.isFinishing();
            }
        });
        // The finished activity is destroyed and queued work is run before the backend and the
        // chats list are checked.
        controller.pause().stop().destroy();
        idle();
        // An ordered comparison: only the signed-in player is removed, and 11 and 12 stay in their
        // original order.
        assertEquals(Arrays.asList(11, 12), stored(group.getDialogId()).getOccupants());
        assertTrue(hasBody(wolf.getMessages(group.getDialogId()), "Commander_One left the chat."));
        assertFalse(texts(chats).contains("Wolves"));

        // Reopening from the same intent, the player is no longer an occupant, so an alert is
        // shown and its positive button finishes the activity.
        GroupChatActivity again = start(GroupChatActivity.class, opened);
        idle();
        AlertDialog notMember = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are no longer a member of this chat.", shadowOf(notMember).getMessage().toString());
        notMember.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }
}
