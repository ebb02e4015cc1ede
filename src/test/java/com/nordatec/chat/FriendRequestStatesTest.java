/*
 * Checks how a private chat with player 11 handles a pending friend request. The signed-in player
 * is asked once to accept or decline it, the answer goes out as a notice from that player, a
 * failed accept asks again, and an empty chat shows a greeting. The @Before method has player 11
 * create the dialog, requestFromWolf() adds a type "4" notice, and open() shows the dialog through
 * PrivateChatActivityTest.open.
 */
package com.nordatec.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.nordatec.AppTest;
import com.nordatec.R;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallbackImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.nordatec.chat.PrivateChatActivityTest.last;
import static com.nordatec.chat.PrivateChatActivityTest.open;
import static com.nordatec.chat.PrivateChatActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The friend-request notices of a private chat ("4" request, "5" accept, "6" decline) and what
 * the chat makes of them.
 */
public class FriendRequestStatesTest extends AppTest {
    private int me;
    private QBDialog dialog;

    @Before
    public void chatWithWolf() throws Exception {
        launchSignedIn();
        me = WGUserSession.get().getSignInUserId();
        dialog = QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, "", me);
    }

    private void requestFromWolf() {
        QBChatMessage request = ChatJobTest.message("Steel_Wolf wants to add you as a friend.");
        request.setProperty("notification_type", "4");
        // date_sent is a millisecond timestamp string set one minute back, so any reply sent
        // during the test is dated after the request.
        request.setProperty("date_sent", String.valueOf(System.currentTimeMillis() - 60000));
        QBBackend.get().actAs(11).send(dialog.getDialogId(), request);
    }

    private PrivateChatActivity open(int messages) throws Exception {
        return PrivateChatActivityTest.open(new Intent().putExtra("dialog", dialog).putExtra("detail:id", 1002L), messages);
    }

    /**
     * ShadowDialog counts every dialog shown since the test began, so a reopened chat that asked a
     * second time fails this exact-one check.
     */
    private static AlertDialog asked() {
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void requestReceivedIsAskedOnceAndAccepted() throws Exception {
        requestFromWolf();
        PrivateChatActivity chat = open(1);
        asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting sends a type "5" notice as the signed-in player, makes contains(me, 11) true
        // in the backend and adds the reply as a second row.
        assertEquals("5", last().getProperty("notification_type"));
        assertEquals(me, last().getSenderId().intValue());
        assertTrue(QBBackend.get().contains(me, 11));
        assertEquals(2, chat.getChatAdapter().getItemCount());
        // Reopening with both notices in the history must not ask again: asked() still finds only
        // the one shown dialog.
        open(2);
        asked();
    }

    @Test
    public void requestReceivedIsDeclined() throws Exception {
        requestFromWolf();
        PrivateChatActivity chat = open(1);
        asked().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining answers with a type "6" notice, sent the same way.
        assertEquals("6", last().getProperty("notification_type"));
        assertEquals(me, last().getSenderId().intValue());
        assertEquals(2, chat.getChatAdapter().getItemCount());
        open(2);
        asked();
    }

    @Test
    public void acceptWhileTheChatIsDownShowsTheErrorAndAsksAgain() throws Exception {
        requestFromWolf();
        open(1);
        AlertDialog request = asked();
        // With the chat service logged out the accept cannot go out, so the newest message stays
        // the type "4" request.
        QBChatService.getInstance().logout(new QBEntityCallbackImpl<Void>());
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("4", last().getProperty("notification_type"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Three dialogs in all: the request, the error the test name refers to (not inspected),
        // and a third, still showing, whose positive button matches the request's, meaning the
        // question is asked again.
        assertEquals(3, shown.size());
        assertTrue(shown.get(2).isShowing());
        assertEquals(request.getButton(AlertDialog.BUTTON_POSITIVE).getText(), ((AlertDialog) shown.get(2)).getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void emptyChatSaysHello() throws Exception {
        // No request is sent here, so the chat opens with zero rows and systemMessage shows the
        // chat_empty string.
        PrivateChatActivity chat = open(0);
        assertEquals(chat.getString(R.string.chat_empty), text(chat, R.id.systemMessage));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.systemMessage).getVisibility());
    }
}
