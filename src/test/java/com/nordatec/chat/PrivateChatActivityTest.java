/*
 * Tests PrivateChatActivity between the signed-in player and player 11. It covers the friend
 * request sent on first contact, incoming notices, typing and online status, text, stickers,
 * photos and voice notes, opening attachments, starting a group from the menu, and paging a long
 * history in after a cached part. The static helpers open(), bound(), shown(), text() and last()
 * are also used by FriendRequestStatesTest. open() waits for an exact row count, and bound()
 * renders any adapter row on its own, so each test can check rows by position.
 */
package com.nordatec.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.ImageActivity;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static com.nordatec.chat.ChatJobTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivateChatActivityTest extends AppTest {

    static PrivateChatActivity open(Intent intent, final int messages) throws Exception {
        final PrivateChatActivity chat = start(PrivateChatActivity.class, intent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter must exist and hold exactly messages rows, so a wrong count never
                // ends the wait.
                return chat.getChatAdapter() != null && chat.getChatAdapter().getItemCount() == messages;
            }
        });
        return chat;
    }

    static AbstractChatAdapter.ViewHolder bound(BaseChatActivity chat, int i) {
        AbstractChatAdapter adapter = chat.getChatAdapter();
        // Makes a fresh holder of the row's own view type and binds position i directly, so rows
        // the RecyclerView has not laid out can still be read.
        AbstractChatAdapter.ViewHolder holder = adapter.onCreateViewHolder((RecyclerView) chat.findViewById(R.id.list_chat), adapter.getItemViewType(i));
        adapter.onBindViewHolder(holder, i);
        return holder;
    }

    static String shown(BaseChatActivity chat, int i) {
        return bound(chat, i).mMessage.getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The newest message of the private dialog between the signed-in player and Steel_Wolf.
     */
    static QBChatMessage last() {
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        // Takes the first PRIVATE dialog that player 11 lists, so a test should give player 11
        // only the one private dialog; returns null when there is none.
        for (QBDialog dialog : wolf.getDialogs()) {
            if (dialog.getType() == QBDialogType.PRIVATE) {
                List<QBChatMessage> history = wolf.getMessages(dialog.getDialogId());
                return history.get(history.size() - 1);
            }
        }
        return null;
    }

    private static PrivateChatActivity chatWithWolf() throws Exception {
        launchSignedIn();
        // Only the detail id 1002 is passed, with no dialog extra; the single row awaited is the
        // friend request sent on first contact.
        return open(new Intent().putExtra("detail:id", 1002L), 1);
    }

    @Test
    public void firstContactSendsTheRequestAndFollowsTheOtherPlayer() throws Exception {
        PrivateChatActivity chat = chatWithWolf();
        int me = WGUserSession.get().getSignInUserId();
        QBChatMessage request = last();
        assertEquals("4", request.getProperty("notification_type"));
        assertEquals(me, request.getSenderId().intValue());
        assertEquals(request.getBody(), shown(chat, 0));
        assertEquals(View.GONE, chat.findViewById(R.id.systemMessage).getVisibility());
        // The sender of the request is not asked to answer it, and contains(me, 11) shows the
        // backend recorded the follow.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(QBBackend.get().contains(me, 11));

        QBBackend.Player wolf = QBBackend.get().actAs(11);
        String dialogId = request.getDialogId();
        QBChatMessage accept = message("Steel_Wolf accepted your friend request.");
        accept.setProperty("notification_type", "5");
        wolf.send(dialogId, accept);
        wolf.confirm(me);
        wolf.setOnline(true);
        // The accept notice, the confirmation, the online state and the typing start are all
        // queued before a single idle().
        wolf.typing(dialogId, true);
        idle();
        assertEquals(accept.getBody(), shown(chat, 1));
        // The typing line is the other player's name followed by the is_typing string.
        assertEquals("Steel_Wolf " + chat.getString(R.string.is_typing), text(chat, R.id.typing));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.typing).getVisibility());
        assertEquals("online", text(chat, R.id.userStatus));
        wolf.setOnline(false);
        idle();
        assertEquals("offline", text(chat, R.id.userStatus));

        ((EditText) chat.findViewById(R.id.input_text_chat)).setText("Platoon tonight?");
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
        // The send button both delivers the text to the backend and appends it as row 2.
        assertEquals("Platoon tonight?", last().getBody());
        assertEquals("Platoon tonight?", shown(chat, 2));
    }

    @Test
    public void stickersPhotoAndVoiceNoteAreSentAndAVoiceNoteIsOpened() throws Exception {
        PrivateChatActivity chat = chatWithWolf();
        chat.findViewById(R.id.btn_sticker).performClick();
        idle();
        GridView stickers = (GridView) chat.findViewById(R.id.stickerGrid);
        // Grid position 2 sends the URL of sticker 103.
        shadowOf(stickers).performItemClick(2);
        assertEquals(StickersManager.getStickerUrl(103), last().getBody());
        chat.findViewById(R.id.btn_sticker).performClick();
        shadowOf(stickers).performItemClick(0);
        // The second pick at position 0 is only checked for a path segment of 102, 103 or 104.
        assertTrue(last().getBody().matches(".*/10[234]/.*"));

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The content resolver serves three bytes for the photo uri, and onActivityResult is
        // called directly as if the picker had returned it.
        chat.onActivityResult(BaseChatActivity.RC_IMAGE_SELECT, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        assertEquals("photo", attachment(last()).getType());
        assertArrayEquals(new byte[]{1, 2, 3}, content(attachment(last())));

        ContentValues recorded = new ContentValues();
        recorded.put(MediaStore.MediaColumns.DISPLAY_NAME, "voice note.amr");
        // A MediaStore row is inserted to get a DATA path, and the file is written there by hand
        // so the recording result points at two real bytes.
        Uri voiceNote = chat.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, recorded);
        Cursor row = chat.getContentResolver().query(voiceNote, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File note = new File(row.getString(0));
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[]{4, 5});
        chat.onActivityResult(BaseChatActivity.RC_RECORD_AUDIO, Activity.RESULT_OK, new Intent().setData(voiceNote));
        idle();
        QBAttachment voice = attachment(last());
        assertEquals("audio", voice.getType());
        assertArrayEquals(new byte[]{4, 5}, content(voice));
        // Five rows: the request, two stickers, the photo and the voice note; the voice row shows
        // tap_for_open_audio instead of a body.
        assertEquals(5, chat.getChatAdapter().getItemCount());
        assertEquals(chat.getString(R.string.tap_for_open_audio), shown(chat, 4));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW, "audio/*");
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(player, audio);
        bound(chat, 4).mView.performClick();
        idle();
        // The data path of the started player lies under the public Downloads directory and holds
        // the same two bytes.
        File downloaded = new File(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());
        assertTrue(downloaded.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void photoFromTheOtherPlayerOpensInTheImageViewer() throws Exception {
        PrivateChatActivity chat = chatWithWolf();
        QBChatMessage message = message("Sent photo");
        QBAttachment photo = new QBAttachment("photo");
        photo.setId("77");
        // The viewer's ARG_URL only has to start with this URL.
        photo.setUrl("https://example.invalid/blobs/77");
        message.addAttachment(photo);
        QBBackend.get().actAs(11).send(last().getDialogId(), message);
        idle();
        // Row 1 is the photo, after the request in row 0; the viewer's toolbar title is the
        // sender's name.
        bound(chat, 1).mView.performClick();
        Intent viewer = nextStarted(ImageActivity.class);
        assertTrue(viewer.getStringExtra(ImageActivity.ARG_URL).startsWith(photo.getUrl()));
        ImageActivity image = start(ImageActivity.class, viewer);
        assertEquals("Steel_Wolf", ((Toolbar) image.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void menuStartsAChatWithMoreFriends() throws Exception {
        PrivateChatActivity chat = chatWithWolf();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.new_chat));
        Intent pick = nextStarted(SelectFriendsActivity.class);
        SelectFriendsActivity picker = start(SelectFriendsActivity.class, pick);
        ListView friends = (ListView) picker.findViewById(R.id.friendsList);
        // Three friends are offered here, against four in the chats list picker of
        // DialogsFragmentTest.
        assertEquals(3, friends.getAdapter().getCount());
        shadowOf(friends).performItemClick(0);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.accept));
        // The picker's result is fed back by hand; the group chat that starts must include player
        // 11 with the pick, and the private chat finishes.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(nextStarted(GroupChatActivity.class).getIntegerArrayListExtra("FRIENDS").contains(11));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void typingOfAPlayerWithNoKnownProfileIsShown() throws Exception {
        launchSignedIn();
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        QBDialog dialog = wolf.createDialog(QBDialogType.PRIVATE, "", WGUserSession.get().getSignInUserId());
        // detail:qbid gives only backend id 11, and with no known profile the typing line starts
        // with that id instead of a name.
        PrivateChatActivity chat = open(new Intent().putExtra("dialog", dialog).putExtra("detail:qbid", 11), 0);
        wolf.typing(dialog.getDialogId(), true);
        idle();
        assertEquals("11 " + chat.getString(R.string.is_typing), text(chat, R.id.typing));
    }

    @Test
    public void newerMessagesArePagedInAfterTheCachedOnes() throws Exception {
        launchSignedIn();
        QBBackend.Player wolf = QBBackend.get().actAs(11);
        final QBDialog dialog = wolf.createDialog(QBDialogType.PRIVATE, "", WGUserSession.get().getSignInUserId());
        // Dates are in seconds, starting 1000 seconds back and one second apart, so messages 0 to
        // 150 sort in send order and all lie in the past.
        long sent = System.currentTimeMillis() / 1000 - 1000;
        for (int i = 0; i <= 150; i++) {
            QBChatMessage message = message("Message " + i);
            message.setDateSent(sent + i);
            wolf.send(dialog.getDialogId(), message);
            if (i == 0) {
                // After message 0 the history is fetched once, and the wait ends when QbMsgManager
                // caches exactly that message; messages 1 to 150 then exist only in the backend.
                ChatManager.get().getMessages(dialog);
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return QbMsgManager.get().getMessages(dialog.getDialogId()).size() == 1;
                    }
                });
            }
        }
        // All 151 rows must show, the cached message plus the 150 newer ones, with "Message 150"
        // last.
        PrivateChatActivity chat = open(new Intent().putExtra("dialog", dialog).putExtra("detail:id", 1002L), 151);
        assertEquals("Message 150", shown(chat, 150));
    }

    private static QBAttachment attachment(QBChatMessage message) {
        // Returns only the first attachment; a message without one throws NoSuchElementException.
        return message.getAttachments().iterator().next();
    }

    private static byte[] content(QBAttachment attachment) throws Exception {
        // The attachment id is parsed as an int for the download, so a non-numeric id throws
        // NumberFormatException.
        return QBBackend.get().downloadFile(Integer.parseInt(attachment.getId())).readAllBytes();
    }
}
