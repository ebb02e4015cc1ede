/*
 * Sends chat messages from other backend users to a signed-in app and checks the notifications
 * they raise. Each test has another user open a private dialog with the signed-in user and lets
 * the app load it. It then sends as that user and idles so delivery runs. A notification's text is
 * the sender's nickname, a colon and the message, and its content intent reopens the dialog.
 */
package com.nordatec.quickblox;

import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.chat.StickersManager;
import com.nordatec.dialogs.DialogsFragmentTest;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.nordatec.chat.ChatJobTest.message;
import static com.nordatec.gcm.GcmPushListenerServiceTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatNotificationTest extends AppTest {

    /**
     * Reads the notification at index 0 of the posted list, so later messages are checked by
     * whether this text changes.
     */
    private static String shownText() {
        return shadowOf(notifications().get(0)).getContentText().toString();
    }

    @Test
    public void messageToAChatNotOnScreenNotifiesAndRefreshesTheList() throws Exception {
        MainActivity main = launchSignedIn();
        // The list starts with one chat row; the refresh must bring a second before messages are
        // sent, or the row read below would not exist.
        ListView list = DialogsFragmentTest.chats(main, 1);
        QBDialog dialog = QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, "", WGUserSession.get().getSignInUserId());
        DialogsFragmentTest.pullToRefresh(main);
        DialogsFragmentTest.waitForRows(list, 2);

        QBBackend.get().actAs(11).send(dialog.getDialogId(), message(StickersManager.getStickerUrl(102)));
        idle();
        // A sticker URL is shown as the picture string, both in the notification and as the row's
        // last message.
        assertEquals("Steel_Wolf: " + main.getString(R.string.picture), shownText());
        assertEquals(main.getString(R.string.picture), DialogsFragmentTest.row(list, 1, R.id.userLastMsg));
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(PrivateChatActivity.class.getName(), open.getComponent().getClassName());
        // The dialog travels as a serializable extra named "dialog", so the chat screen opens on
        // the same dialog id.
        assertEquals(dialog.getDialogId(), ((QBDialog) open.getSerializableExtra("dialog")).getDialogId());

        final PrivateChatActivity chat = start(PrivateChatActivity.class, open);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.getChatAdapter() != null && chat.getChatAdapter().getItemCount() == 1;
            }
        });
        QBBackend.get().actAs(11).send(dialog.getDialogId(), message("On my way"));
        idle();
        // While the chat is on screen the new message adds a second item, and the notification at
        // index 0 keeps the sticker text.
        assertEquals(2, chat.getChatAdapter().getItemCount());
        assertEquals("Steel_Wolf: " + main.getString(R.string.picture), shownText());
    }

    @Test
    public void notificationsFromTwoPlayersEachOpenTheirOwnChat() throws Exception {
        launchSignedIn();
        int me = WGUserSession.get().getSignInUserId();
        QBDialog wolf = QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, "", me);
        QBDialog ace = QBBackend.get().actAs(14).createDialog(QBDialogType.PRIVATE, "", me);
        // Both dialogs are fetched and idled in before any message is sent.
        ChatService.getInstance().getDialogs(null);
        idle();
        QBBackend.get().actAs(11).send(wolf.getDialogId(), message(StickersManager.getStickerUrl(102)));
        QBBackend.get().actAs(14).send(ace.getDialogId(), message("Platoon?"));
        idle();
        assertEquals(2, notifications().size());
        for (Notification shown : notifications()) {
            QBDialog opens = (QBDialog) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra("dialog");
            String text = shadowOf(shown).getContentText().toString();
            // Notifications are matched to dialogs by the nickname that starts their text; the
            // text is the failure message if one opens the other sender's dialog.
            assertEquals(text, (text.startsWith("Steel_Wolf") ? wolf : ace).getDialogId(), opens.getDialogId());
        }
    }

    @Test
    public void senderWithNoCachedProfileIsFetchedForTheNotification() throws Exception {
        launchSignedIn();
        QBDialog dialog = QBBackend.get().actAs(15).createDialog(QBDialogType.PRIVATE, "", WGUserSession.get().getSignInUserId());
        ChatService.getInstance().getDialogs(null);
        idle();
        // No profile for this sender is cached yet, so the nickname in the text must come from a
        // fetch made for the notification.
        assertNull(WGProfileManager.get().getProfile(1006L));
        QBBackend.get().actAs(15).send(dialog.getDialogId(), message("Welcome aboard"));
        idle();
        assertEquals("Support_Team: Welcome aboard", shownText());
    }
}
