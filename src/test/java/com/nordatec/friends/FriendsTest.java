/*
 * Tests the friends tab and the friend data behind it. The data tests check which players appear
 * in the list, how it is filtered, and how it reacts when a search is opened, fails to match, or
 * is closed. The chat roster tests check that a subscription from another user gets confirmed and
 * that the user's presence updates the status icon. The last test reads the friend and clan data
 * out of a parsed profile. The helpers turn the ListView rows or the profile objects into nickname
 * lists so the results can be compared in order.
 */
package com.nordatec.friends;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.SplashActivity;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.Profile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBBackend;
import com.quickblox.core.QBEntityCallbackImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {

    /**
     * populateItems makes the ListView lay out its rows, so the child count and the userName text
     * of each row reflect the adapter's items.
     */
    static List<String> names(ListView list) {
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.userName)).getText().toString());
        }
        return names;
    }

    private static List<String> names(List<WGProfile> profiles) {
        List<String> names = new ArrayList<>();
        for (WGProfile profile : profiles) {
            names.add(profile.getNickname());
        }
        return names;
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * The splash screen starts MainActivity, and the intent it started is used to build that
     * activity. Tab index 2 is the friends tab.
     */
    private static ActivityController<MainActivity> friendsTab() throws Exception {
        signedIn();
        start(SplashActivity.class, new Intent());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        return main;
    }

    @Test
    public void friendsAreListedSearchedAndOpened() throws Exception {
        MainActivity activity = friendsTab().get();
        ListView list = (ListView) activity.findViewById(R.id.friendsList);
        // The five friends are expected in alphabetical order.
        assertEquals(Arrays.asList("Iron_Bear", "Night_Hawk", "Quiet_Fox", "Steel_Wolf", "Tank_Ace"), names(list));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        TextView empty = (TextView) activity.findViewById(R.id.search_result_empty);
        searchView.setQuery("zzz", true);
        assertEquals(activity.getString(R.string.search_result_empty, "zzz"), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // "wolf" matches Steel_Wolf even though the case differs, and the empty-results message is
        // hidden again.
        searchView.setQuery("wolf", true);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(Arrays.asList("Steel_Wolf"), names(list));
        shadowOf(list).performItemClick(0);
        assertEquals(1002L, nextStarted(ProfileActivity.class).getLongExtra(ProfileActivity.EXTRA_ID, 0));
        // Collapsing the search view restores the full list of five.
        search.collapseActionView();
        assertEquals(5, names(list).size());

        // The floating button must be clicked before the add-friend button, which then starts the
        // search screen.
        activity.findViewById(R.id.fab).performClick();
        idle();
        activity.findViewById(R.id.fab_add_friend).performClick();
        nextStarted(FindFriendsActivity.class);
    }

    @Test
    public void rosterRequestIsConfirmedAndPresenceShowsAsStatus() throws Exception {
        ActivityController<MainActivity> main = friendsTab();
        int me = WGUserSession.get().getSignInUserId();
        // QB user 15 subscribes to the signed-in user. The wait ends once the roster holds exactly
        // game id 1006, the id that user 15 maps to in the test data.
        QBBackend.get().actAs(15).subscribe(me);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ids(1006L).equals(WGUserSession.get().getRosterFriends());
            }
        });
        // The backend must now record 15 with the signed-in user, showing the request was
        // confirmed.
        assertTrue(QBBackend.get().contains(15, me));
        // Pausing and resuming makes the list reload so it includes the new roster friend.
        main.pause().resume();
        ListView list = (ListView) main.get().findViewById(R.id.friendsList);
        int row = names(list).indexOf("Support_Team");
        ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.onlineStatus);
        // A roster friend who has not come online yet is shown with the away icon.
        assertEquals(R.drawable.ic_away, shadowOf(status.getDrawable()).getCreatedFromResId());

        QBBackend.get().actAs(15).setOnline(true);
        idle();
        status = (ImageView) list.getChildAt(row).findViewById(R.id.onlineStatus);
        assertEquals(R.drawable.ic_online, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void friendsAreGameAndRosterFriendsLessTheBlacklistByName() {
        signedIn();
        GreenDaoHelper.get().getDaoSession().getWGProfileDao().insertOrReplaceInTx(new WGProfile(1002L, 501L, null, "Steel_Wolf"),
                new WGProfile(1003L, 0L, null, "Iron_Bear"), new WGProfile(1005L, 502L, null, "Tank_Ace"), new WGProfile(1006L, 0L, null, "Support_Team"));
        WGUserSession session = WGUserSession.get();
        session.setWGFriends(ids(1002L, 1003L));
        session.setRosterFriends(ids(1003L, 1005L, 1006L));
        session.setBlackListed(ids(1002L, 1005L));
        // Game friends {1002,1003} joined with roster friends {1003,1005,1006} give
        // {1002,1003,1005,1006}. Removing the blacklist {1002,1005} leaves 1003 and 1006, which
        // are Iron_Bear and Support_Team. The "TEAM" filter keeps only Support_Team.
        assertEquals(Arrays.asList("Iron_Bear", "Support_Team"), names(session.getFriends(null)));
        assertEquals(Arrays.asList("Support_Team"), names(session.getFriends("TEAM")));
        session.setBlackListed(null);
        // With no blacklist, all four friends are returned, sorted by nickname.
        assertEquals(Arrays.asList("Iron_Bear", "Steel_Wolf", "Support_Team", "Tank_Ace"), names(session.getFriends()));
    }

    @Test
    public void profileInfoGivesFriendsUngroupedAndClanMembersLessThePlayer() throws Exception {
        signedIn();
        // A QuickBlox session is created with a no-op callback before the profile update runs.
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>());
        Profile profile = GsonHelper.parse("{\"account_id\":1001,\"clan_id\":501,"
                + "\"private\":{\"friends\":[1003],\"grouped_contacts\":{\"ungrouped\":[1005]}}}", Profile.class);
        RequestManager.get().updateProfileInfo(profile);
        // 1003 comes from friends and 1005 from the ungrouped contacts. 1002 and 1007 come in as
        // members of clan 501, and the player 1001 is left out.
        assertEquals(ids(1002L, 1003L, 1005L, 1007L), WGUserSession.get().getWGFriends());
        assertEquals("STEEL", WGUserSession.get().getClan().getTag());
        assertEquals("Night_Hawk", WGProfileManager.get().getProfile(1007L).getNickname());
        assertEquals(Integer.valueOf(14), QBUserManager.get().getQBUserID(1005L));
    }
}
