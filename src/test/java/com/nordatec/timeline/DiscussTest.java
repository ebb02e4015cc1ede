/*
 * Covers sharing a news link from the timeline into a chat. Tapping discuss on the first timeline
 * row starts SelectDialogActivity with the link as MESSAGE_TO_DISCUSS; pick then chooses a row and
 * accepts, and the chat screen it starts sends the link to the chosen dialog. Guests get a sign-in
 * prompt instead, and a user with no chats sees an empty-state message.
 */
package com.nordatec.timeline;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.PreLoginActivity;
import com.nordatec.R;
import com.nordatec.dialogs.SelectDialogActivity;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DiscussTest extends AppTest {
    /**
     * The link of the first timeline row, which the discuss button sends.
     */
    private static final String LINK = "https://example.invalid/news/4143/1";

    private static void discussFirstItem(MainActivity activity) throws Exception {
        // Waits for all 18 rows to load so row 0 is the item whose link is checked.
        ListView list = TimelineFragmentTest.rows(activity, 18);
        list.getAdapter().getView(0, null, list).findViewById(R.id.discuss).performClick();
    }

    private static Intent pick(SelectDialogActivity screen, int row) {
        shadowOf((ListView) screen.findViewById(R.id.friendsList)).performItemClick(row);
        // Accepting through the options item with the row selected starts the chat for it; that
        // intent is returned so the caller can start the chat.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.accept));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void thePickedChatGetsTheLink() throws Exception {
        MainActivity activity = launchSignedIn();
        int me = QBBackend.get().getUserByLogin("1001").getId();
        QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, null, me);
        // Together with the clan chat this makes three rows, matching the three passes of the loop
        // below.
        QBBackend.get().actAs(12).createDialog(QBDialogType.GROUP, "Squad", 11, me);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        discussFirstItem(activity);
        Intent select = nextStarted(SelectDialogActivity.class);
        assertEquals(LINK, select.getStringExtra(SelectDialogActivity.MESSAGE_TO_DISCUSS));
        Set<String> opened = new TreeSet<>();
        // Each pass restarts the selection screen from the same intent and picks the next row.
        for (int row = 0; row < 3; row++) {
            Intent chat = pick(start(SelectDialogActivity.class, select), row);
            opened.add(chatType(chat).getSimpleName());
            // The chat screen is built from the class named in the picked intent, and the wait
            // below passes only once user 11 reads the link in that dialog.
            Robolectric.buildActivity(chatType(chat), chat).setup();
            final String dialogId = ((QBDialog) chat.getSerializableExtra("dialog")).getDialogId();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (QBChatMessage message : QBBackend.get().actAs(11).getMessages(dialogId)) {
                        if (LINK.equals(message.getBody())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // The sorted names prove the three rows open three different chat kinds.
        assertEquals("[ClanChatActivity, GroupChatActivity, PrivateChatActivity]", opened.toString());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> chatType(Intent intent) throws ClassNotFoundException {
        // Turns the component name into the activity class so any chat type can be built from the
        // intent.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void withNoChatTheScreenSaysSo() throws Exception {
        signedIn();
        Intent select = new Intent(RuntimeEnvironment.getApplication(), SelectDialogActivity.class)
                .putExtra(SelectDialogActivity.MESSAGE_TO_DISCUSS, LINK);
        TextView empty = (TextView) start(SelectDialogActivity.class, select).findViewById(R.id.systemMessage);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no dialogs the system message shows this text.
        assertEquals("No chats yet.", empty.getText().toString());
    }

    @Test
    public void aGuestIsOfferedTheSignInScreen() throws Exception {
        // Without signing in, discussing shows a prompt whose positive button leads to the sign-in
        // screen.
        discussFirstItem(start(MainActivity.class, new Intent()));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign in to discuss news with your friends.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(PreLoginActivity.class);
    }
}
