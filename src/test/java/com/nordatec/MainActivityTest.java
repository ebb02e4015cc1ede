/*
 * Drives the signed-in main screen through its section tabs, the location permission step of the
 * map section, the guest layout and signing out. Each test launches through launchSignedIn or
 * starts MainActivity directly. It then selects tabs by index and checks which fragment sits in
 * the container, the action bar title and the menus.
 */
package com.nordatec;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nordatec.dialogs.DialogsFragment;
import com.nordatec.friends.FriendsFragment;
import com.nordatec.geo.GeoFragment;
import com.nordatec.settings.SettingsFragment;
import com.nordatec.timeline.TimelineFragment;
import com.nordatec.wg.WGUserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Selecting a tab switches the section, and idle lets the fragment transaction and any loading
     * run before the caller checks the result.
     */
    private static void open(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
    }

    @Test
    public void sectionsSetTitleAndFab() throws Exception {
        // The permission is granted up front because without it tab 3 keeps the timeline in the
        // container, as the map test shows, and the loop's GeoFragment check would fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launchSignedIn();
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        Class<?>[] sections = {TimelineFragment.class, DialogsFragment.class, FriendsFragment.class, GeoFragment.class, SettingsFragment.class};
        int[] titles = {R.string.timeline_title, R.string.dialogs_title, R.string.friends_title, R.string.friends_near_title, R.string.settings_title};
        boolean[] fabs = {true, true, true, false, false};
        // The tabs are walked from last to first, so the loop ends on tab 0, the timeline, which
        // is where the fab is then clicked.
        for (int i = sections.length - 1; i >= 0; i--) {
            open(activity, i);
            assertTrue(sections[i].isInstance(section(activity)));
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
            assertEquals(fabs[i], activity.isShown());
        }
        // The fab click shows the filter. The first back press then hides the filter instead of
        // finishing, and only the second back press finishes the activity.
        fab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.filter).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapAsksForTheLocationPermissionFirst() throws Exception {
        MainActivity activity = launchSignedIn();
        // Without the permission, the map tab leaves the timeline in place and only asks for
        // ACCESS_FINE_LOCATION.
        open(activity, 3);
        assertTrue(section(activity) instanceof TimelineFragment);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand with request code 1 and grant result 0, which is
        // PackageManager.PERMISSION_GRANTED, and the map section then replaces the timeline.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        idle();
        GeoFragment map = (GeoFragment) section(activity);
        assertEquals(R.menu.map_to_list, map.getMenuId());
        // The switch item flips the map's menu from map_to_list to list_to_map, and back restores
        // it instead of leaving the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_map_list));
        assertEquals(R.menu.list_to_map, map.getMenuId());
        activity.onBackPressed();
        assertEquals(R.menu.map_to_list, map.getMenuId());
    }

    @Test
    public void guestGetsTheTimelineAlone() throws Exception {
        // Started with no stored credentials, the activity shows the timeline and hides the tab
        // bar.
        MainActivity activity = start(MainActivity.class, new Intent());
        assertTrue(section(activity) instanceof TimelineFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
        MainActivity activity = launchSignedIn();
        // Signing out clears the session, starts PreLoginActivity and finishes the main screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sign_out));
        nextStarted(PreLoginActivity.class);
        assertFalse(WGUserSession.isValidUser());
        assertTrue(activity.isFinishing());
    }
}
