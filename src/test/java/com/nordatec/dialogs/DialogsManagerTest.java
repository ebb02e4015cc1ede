/*
 * Tests DialogsManager in three ways: converting a QBDialog to its cached form and back, finding a
 * private dialog by the other occupant, and fetching only dialogs changed since the newest cached
 * one. The fetch test goes through ChatService against QBBackend, whose actAs calls let other
 * users create dialogs and send messages. The last test depends on call order: the fetches, the
 * sleeps and the message send must happen in sequence.
 */
package com.nordatec.dialogs;

import android.os.Bundle;

import com.nordatec.AppTest;
import com.nordatec.quickblox.ChatService;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DialogsManagerTest extends AppTest {

    /**
     * Every dialog made here has a creation time of 1000 ms and the given update time. The
     * occupant ids are copied into an ArrayList, which can grow, unlike the fixed-size list that
     * Arrays.asList returns.
     */
    private static QBDialog dialog(String id, QBDialogType type, long updatedAt, Integer... occupants) {
        QBDialog dialog = new QBDialog();
        dialog.setDialogId(id);
        dialog.setType(type);
        dialog.setCreatedAt(new Date(1000));
        dialog.setUpdatedAt(new Date(updatedAt));
        dialog.setOccupantsIds(new ArrayList<>(Arrays.asList(occupants)));
        return dialog;
    }

    /**
     * The list is read only after idle(), so the callback must already have filled it for the size
     * checks in the fetch test to mean anything.
     */
    private static ArrayList<QBDialog> fetch() {
        final ArrayList<QBDialog> fetched = new ArrayList<>();
        ChatService.getInstance().getDialogs(new QBEntityCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> dialogs, Bundle bundle) {
                fetched.addAll(dialogs);
            }

            @Override
            public void onError(QBResponseException e) {
                // Throwing from the callback turns any backend error into a test failure.
                throw new AssertionError(e);
            }
        });
        idle();
        return fetched;
    }

    @Test
    public void cachedDialogGivesBackTheDialog() {
        QBDialog group = dialog("g", QBDialogType.GROUP, 2000, 100, 11, 12);
        group.setName("Tankers");
        group.setRoomJid("g@muc.chat");
        group.setUserId(100);
        group.setLastMessage("Platoon?");
        group.setLastMessageDateSent(1500000000);
        group.setLastMessageUserId(11);
        group.setUnreadMessageCount(3);
        QBDialog back = DialogsManager.createQBDialog(DialogsManager.createCachedDialog(group));
        // All twelve fields are compared as a single list, so one failure reports every
        // difference. The 1000L comes from the helper's fixed creation time and the 2000L from the
        // update time passed in.
        assertEquals(Arrays.asList("g", "Tankers", "g@muc.chat", QBDialogType.GROUP, 100, "Platoon?", 1500000000L, 11, 3, 1000L, 2000L, group.getOccupants()),
                Arrays.asList(back.getDialogId(), back.getName(), back.getRoomJid(), back.getType(), back.getUserId(), back.getLastMessage(),
                        back.getLastMessageDateSent(), back.getLastMessageUserId(), back.getUnreadMessageCount(),
                        back.getCreatedAt().getTime(), back.getUpdatedAt().getTime(), back.getOccupants()));
        // A private dialog is never given a room JID, so the round trip has to keep it null.
        assertNull(DialogsManager.createQBDialog(DialogsManager.createCachedDialog(dialog("p", QBDialogType.PRIVATE, 1000, 100, 11))).getRoomJid());
    }

    @Test
    public void privateDialogIsFoundWithTheOpponentInEitherPlace() {
        signedIn();
        QBUser me = new QBUser();
        me.setId(100);
        // Id 100 is the signed-in user. Dialog "a" lists 100 first and 11 second, and "b" lists 12
        // first and 100 second, so the opponent is found in either position. "c" is a group and
        // "d" does not include 100, so 14 matches nothing.
        WGUserSession.get().setSignInQbUser(me);
        DialogsManager manager = DialogsManager.get();
        manager.addDialogs(Arrays.asList(dialog("a", QBDialogType.PRIVATE, 1, 100, 11), dialog("b", QBDialogType.PRIVATE, 2, 12, 100),
                dialog("c", QBDialogType.GROUP, 3, 100, 14), dialog("d", QBDialogType.PRIVATE, 4, 11, 14)));
        assertEquals("a", manager.getPrivateDialogByOpponentId(11).getDialogId());
        assertEquals("b", manager.getPrivateDialogByOpponentId(12).getDialogId());
        assertNull(manager.getPrivateDialogByOpponentId(14));
    }

    @Test
    public void dialogsAreFetchedAfterTheNewestCachedOne() throws Exception {
        launchSignedIn();
        int me = WGUserSession.get().getSignInUserId();
        assertNull(DialogsManager.get().getLastDialog());
        QBDialog older = QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, "", me);
        // The short sleep gives the two dialogs different update times, which keeps "newer"
        // strictly the latest.
        Thread.sleep(5);
        QBDialog newer = QBBackend.get().actAs(12).createDialog(QBDialogType.GROUP, "Tankers", me);
        // The cache starts empty, so the first fetch returns both dialogs. A second fetch with
        // nothing changed returns none.
        assertEquals(2, fetch().size());
        assertEquals(newer.getDialogId(), DialogsManager.get().getLastDialog().getDialogId());
        assertEquals(0, fetch().size());

        Thread.sleep(5);
        QBChatMessage message = new QBChatMessage();
        message.setBody("Platoon?");
        // Sending to the older dialog moves its update time past the newer one's. The next fetch
        // then returns only that dialog, and it becomes the last cached one.
        QBBackend.get().actAs(11).send(older.getDialogId(), message);
        ArrayList<QBDialog> changed = fetch();
        assertEquals(1, changed.size());
        assertEquals(older.getDialogId(), DialogsManager.get().getLastDialog().getDialogId());
        assertEquals("Platoon?", DialogsManager.get().getDialogById(older.getDialogId()).getLastMessage());
    }
}
