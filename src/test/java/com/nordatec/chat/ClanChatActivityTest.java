/*
 * Exercises the clan chat from end to end: the public group dialog named "501", how the chats list
 * titles and opens it, messages in both directions, the members screen, and recovery after a
 * failed create. Other players act through QBBackend.get().actAs(), and the screen, send and wait
 * helpers come from ChatJobTest. The clanDialogs() helper counts clan dialogs as player 16 sees
 * them, so a test can tell whether an existing dialog was joined or a duplicate was made.
 */
package com.nordatec.chat;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClanChatActivityTest extends ChatJobTest {

    /**
     * Keeps only PUBLIC_GROUP dialogs named "501" that player 16 can list; a count above one means
     * a second clan dialog was created instead of the existing one being reused.
     */
    private static List<QBDialog> clanDialogs() {
        List<QBDialog> result = new ArrayList<>();
        for (QBDialog dialog : QBBackend.get().actAs(16).getDialogs()) {
            if (dialog.getType() == QBDialogType.PUBLIC_GROUP && "501".equals(dialog.getName())) {
                result.add(dialog);
            }
        }
        return result;
    }

    @Test
    public void clanChatIsFoundOpenedFromTheChatsListAndChats() throws Exception {
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        String id = wolf.createDialog(QBDialogType.PUBLIC_GROUP, "501").getDialogId();
        wolf.send(id, message("Clan meeting at nine"));
        MainActivity main = launchSignedIn();
        ListView chats = openChats(main);
        assertEquals("[STEEL] Steel Legion", texts(chats.getChildAt(0)).get(0));
        tapRow(chats, "[STEEL] Steel Legion");
        ClanChatActivity chat = start(ClanChatActivity.class, nextStarted(ClanChatActivity.class));
        assertTrue(screen(chat).containsAll(Arrays.asList("[STEEL] Steel Legion", "3 participants", "Clan meeting at nine")));
        Spanned header = (Spanned) ((TextView) chat.mToolbar.findViewById(R.id.userName)).getText();
        ForegroundColorSpan[] spans = header.getSpans(0, header.length(), ForegroundColorSpan.class);
        // The clan tag is coloured apart from the name: the first ForegroundColorSpan must be
        // #E0A010 and cover exactly "[STEEL]".
        assertEquals(Color.parseColor("#E0A010"), spans[0].getForegroundColor());
        assertEquals("[STEEL]", header.subSequence(header.getSpanStart(spans[0]), header.getSpanEnd(spans[0])).toString());

        send(chat, "On my way");
        assertTrue(hasBody(wolf.getMessages(id), "On my way"));
        QBBackend.get().actAs(16).send(id, message("Me too"));
        assertTrue(screen(chat).contains("Me too"));
        // There is still one "501" dialog after both players wrote, so opening the chat reused the
        // dialog player 11 made rather than creating another.
        assertEquals(1, clanDialogs().size());

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_members));
        ClanMembersActivity members = start(ClanMembersActivity.class, nextStarted(ClanMembersActivity.class));
        assertTrue(screen(members).containsAll(Arrays.asList("Steel Legion", "Steel_Wolf", "Night_Hawk")));
    }

    @Test
    public void clanChatIsCreatedWhenTheClanHasNone() throws Exception {
        MainActivity main = launchSignedIn();
        ListView chats = openChats(main);
        assertEquals("[STEEL] Steel Legion", texts(chats.getChildAt(0)).get(0));
        List<QBDialog> created = clanDialogs();
        assertEquals(1, created.size());
        // With no clan dialog beforehand, opening the chats list alone creates one, and its
        // creator id must be the signed-in player.
        assertEquals(WGUserSession.get().getSignInUserId(), (int) created.get(0).getUserId());
    }

    @Test
    public void clanChatIsCreatedOnTheNextTryAfterAFailedCreate() throws Exception {
        launchSignedIn();
        idle();
        // The clan's dialog is gone for this player, so the next look-up creates one.
        QBBackend.get().deleteDialog(clanDialogs().get(0).getDialogId());
        ClanChatManager manager = new ClanChatManager();
        manager.init();
        // The failure is set after init() but before idle(), so the work init() queued runs
        // against a failing backend and leaves getClanDialog() null.
        QBBackend.get().setFailure(new QBResponseException(500, "Internal Server Error"));
        idle();
        QBBackend.get().setFailure(null);
        assertNull(manager.getClanDialog());
        manager.init();
        idle();
        // Player 16 still lists the earlier dialog next to the one the second init() created, and
        // the manager must hold the second entry.
        assertEquals(2, clanDialogs().size());
        assertEquals(clanDialogs().get(1).getDialogId(), manager.getClanDialog().getDialogId());
    }
}
