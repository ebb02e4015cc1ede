/*
 * Tests the chats list of MainActivity: the rows it shows and opens, pull-to-refresh, search, the
 * error and empty label, and the floating button menu that starts a private chat, a group chat or
 * the friend finder. The public static helpers wait for an exact adapter count through chats() or
 * waitForRows(). The tests call them after each change and before checking rows by position, since
 * loads finish later.
 */
package com.nordatec.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.chat.ChatJobTest;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.friends.FindFriendsActivity;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.wg.WGUserSession;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DialogsFragmentTest extends AppTest {


    public static String row(ListView list, int i, int id) {
        // Builds the row with a null convertView straight from the adapter, so positions not laid
        // out in the ListView can be read.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Opens the chats section and waits until its list holds count rows.
     */
    public static ListView chats(MainActivity activity, int count) throws Exception {
        ListView list = ChatJobTest.openChats(activity);
        waitForRows(list, count);
        return list;
    }

    public static void waitForRows(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    public static void pullToRefresh(Activity activity) throws Exception {
        // The library's private mListener field is read by reflection and onRefresh() is called as
        // a finished swipe would; this helper breaks if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh))).onRefresh();
    }

    @Test
    public void chatsAreListedSearchedAndRefreshed() throws Exception {
        MainActivity activity = launchSignedIn();
        int me = WGUserSession.get().getSignInUserId();
        QBBackend.get().actAs(11).createDialog(QBDialogType.PRIVATE, "", me);
        ListView list = chats(activity, 2);
        // The clan chat comes first and player 11's private dialog second; tapping the latter
        // starts PrivateChatActivity with detail id 1002.
        assertEquals("[STEEL] Steel Legion", row(list, 0, R.id.userName));
        assertEquals("Steel_Wolf", row(list, 1, R.id.userName));
        shadowOf(list).performItemClick(1);
        assertEquals(1002L, nextStarted(PrivateChatActivity.class).getLongExtra("detail:id", 0));

        QBBackend.get().actAs(12).createDialog(QBDialogType.GROUP, "Tankers", me, 11);
        pullToRefresh(activity);
        waitForRows(list, 3);
        // The new group shows only after a refresh, placed between the clan chat and Steel_Wolf.
        assertEquals("Tankers", row(list, 1, R.id.userName));

        DialogsFragment fragment = (DialogsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Search ignores case: "WOLF" keeps only Steel_Wolf, and a query with no match shows
        // search_result_empty.
        fragment.onQueryTextSubmit("WOLF");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Steel_Wolf", row(list, 0, R.id.userName));
        fragment.onQueryTextSubmit("Panzer");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_empty).getVisibility());
        // Clearing the query through onQueryTextChange("") brings back all three rows.
        fragment.onQueryTextChange("");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void errorLabelShowsUntilTheChatsLoad() throws Exception {
        MainActivity activity = launchSignedIn();
        QBBackend.get().setFailure(new QBResponseException(0, "Connection failed. Please check your internet connection."));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        TextView label = (TextView) activity.findViewById(R.id.section_label);
        assertEquals(activity.getString(R.string.no_network), label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        QBBackend.get().setFailure(null);
        pullToRefresh(activity);
        waitForRows((ListView) activity.findViewById(R.id.dialogsList), 1);
        // After a good refresh the only row is the clan chat; the label text changes to
        // dialogs_empty but is hidden because the list is not empty.
        assertEquals(activity.getString(R.string.dialogs_empty), label.getText().toString());
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    private static Intent fabMenu(MainActivity activity, int button, Class<? extends Activity> started) throws Exception {
        // The fab opens its menu before the sub-button is clicked, and idle() runs the click's
        // work before the started intent is read.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(button).performClick();
        idle();
        return nextStarted(started);
    }

    @Test
    public void fabMenuPicksFriendsForAChatOrFindsFriends() throws Exception {
        MainActivity activity = launchSignedIn();
        chats(activity, 1);
        Intent pick = fabMenu(activity, R.id.fab_new_chat, SelectFriendsActivity.class);
        SelectFriendsActivity picker = start(SelectFriendsActivity.class, pick);
        ListView friends = (ListView) picker.findViewById(R.id.friendsList);
        assertEquals(4, friends.getAdapter().getCount());
        shadowOf(friends).performItemClick(0);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.accept));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(1, picked.getIntegerArrayListExtra("FRIENDS").size());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        long friend = nextStarted(PrivateChatActivity.class).getLongExtra("detail:id", 0);
        // One picked friend opens a private chat whose detail id maps back, through QBUserManager,
        // to the picked backend id.
        assertEquals(picked.getIntegerArrayListExtra("FRIENDS").get(0), QBUserManager.get().getQBUserID(friend));

        pick = fabMenu(activity, R.id.fab_new_group, SelectFriendsActivity.class);
        ArrayList<Integer> two = new ArrayList<>(Arrays.asList(11, 12));
        // The picker is skipped here: a hand-built result with ids 11 and 12 must reach
        // GroupChatActivity unchanged.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("FRIENDS", two));
        assertEquals(two, nextStarted(GroupChatActivity.class).getIntegerArrayListExtra("FRIENDS"));

        // The add-friend button must leave a started FindFriendsActivity intent for nextStarted()
        // to find.
        fabMenu(activity, R.id.fab_add_friend, FindFriendsActivity.class);
    }
}
