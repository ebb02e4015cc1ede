/*
 * Tests the player search screen: opening it with a name already filled in, the three-letter
 * minimum, the messages shown for network failures and for no results, and a reply that arrives
 * after the screen has been destroyed. Request failures are simulated by putting a failing HTTP
 * client into RequestManager.
 */
package com.nordatec.friends;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.wg.RequestManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FindFriendsTest extends AppTest {
    private FindFriendsActivity activity;

    /**
     * Passing null leaves ARG_USER_NAME empty, so the screen opens with no query filled in.
     */
    private void open(String name) {
        signedIn();
        activity = start(FindFriendsActivity.class, new Intent().putExtra("ARG_USER_NAME", name));
        idle();
    }

    private SearchView searchView() {
        // The SearchView is the action view of the search item in the toolbar menu.
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    private void search(String text) {
        searchView().setQuery(text, true);
        idle();
    }

    private List<String> results() {
        return FriendsTest.names((ListView) activity.findViewById(R.id.friendsList));
    }

    private String message() {
        TextView message = (TextView) activity.findViewById(R.id.systemMessage);
        // A hidden message counts as "", so a test can assert that no message is shown.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    /**
     * Every request of the app's game API client fails with the given error, as a lost network would.
     */
    private static void failRequests(final IOException error) throws Exception {
        // The private client field is replaced through reflection. The interceptor throws before
        // any request goes out, and the replacement lasts for the rest of the test.
        Field client = RequestManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(RequestManager.get(), new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                throw error;
            }
        }).build());
    }

    @Test
    public void supportPlayerFromSettingsIsFoundAndOpened() throws Exception {
        open("Support_Team");
        assertEquals("Support_Team", searchView().getQuery().toString());
        assertEquals(Arrays.asList("Support_Team"), results());
        shadowOf((ListView) activity.findViewById(R.id.friendsList)).performItemClick(0);
        // 1006 is the game id the test data gives Support_Team.
        assertEquals(1006L, nextStarted(ProfileActivity.class).getLongExtra(ProfileActivity.EXTRA_ID, 0));
    }

    @Test
    public void searchNeedsThreeLettersAndTellsNotFound() {
        open(null);
        assertEquals(activity.getString(R.string.search_initial), message());
        search("Ste");
        assertEquals(Arrays.asList("Steel_Wolf"), results());
        assertEquals("", message());
        // With two letters the results are cleared and the first prompt comes back.
        search("St");
        assertEquals(Collections.emptyList(), results());
        assertEquals(activity.getString(R.string.search_initial), message());
        search("zzz");
        assertEquals(activity.getString(R.string.search_not_found, "zzz"), message());
    }

    @Test
    public void failedSearchTellsNoNetworkOrGeneralError() throws Exception {
        open(null);
        // An UnknownHostException is shown as no network, while the SocketTimeoutException below
        // gets the general error message.
        failRequests(new UnknownHostException("no network"));
        search("Ste");
        assertEquals(activity.getString(R.string.no_network), message());
        failRequests(new SocketTimeoutException("timeout"));
        search("Ste");
        assertEquals(activity.getString(R.string.general_error_msg), message());
    }

    @Test
    public void replyAfterLeavingTheScreenIsDropped() {
        signedIn();
        ActivityController<FindFriendsActivity> screen = Robolectric.buildActivity(FindFriendsActivity.class, new Intent()).setup();
        activity = screen.get();
        idle();
        searchView().setQuery("zzz", true);
        // The screen is destroyed while the "zzz" reply is still pending. The test passes as long
        // as the late reply throws nothing.
        screen.pause().stop().destroy();
        idle();
    }
}
