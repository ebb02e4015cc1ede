/*
 * Covers the sign-in screen reached from the splash: signing in through the web login page, an
 * error status on the redirect, and going on as a guest. Regions are picked by their position in
 * the regions list. The login page is driven by reading the stub server's redirect and handing it
 * to the WebView client.
 */
package com.nordatec;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.nordatec.api.Api;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.model.Regions;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreLoginActivityTest extends AppTest {

    /**
     * A guest's launch: the splash makes the QuickBlox session, then opens the sign-in screen.
     */
    private static PreLoginActivity fromSplash() throws Exception {
        start(SplashActivity.class, new Intent());
        return start(PreLoginActivity.class, nextStarted(PreLoginActivity.class));
    }

    /**
     * Picks the region by list position and then taps sign in; the returned WebView holds the
     * login page the app loaded.
     */
    private static WebView signInOn(PreLoginActivity activity, int region) {
        shadowOf((ListView) activity.findViewById(R.id.regions)).performItemClick(region);
        activity.findViewById(R.id.sign_in).performClick();
        return (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    public void signInThroughTheLoginPage() throws Exception {
        PreLoginActivity activity = fromSplash();
        WebView web = signInOn(activity, 1);
        // Fetches the loaded login page directly with redirects turned off, so the Location header
        // the server answers with can be read instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(redirect.startsWith(Api.getRedirectUrl()));

        // The WebView client must intercept the redirect by returning true, and doing so completes
        // sign-in. MainActivity then starts and the session holds account 1001 in EU, the region
        // picked at position 1.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        nextStarted(MainActivity.class);
        WGUserSession session = WGUserSession.get();
        assertEquals(1001, session.getAccountId());
        assertEquals(Regions.EU, session.getRegion());
        assertEquals(1400000000, session.getCreatedAt());
        assertEquals("Steel Legion", session.getClan().getName());
        assertNotNull(WGProfileManager.get().getProfile(1005L));
        assertEquals(session.getSignInUserId(), QBBackend.get().getUserByLogin("1001").getId().intValue());
        // The QuickBlox subscription and the clan dialog arrive later from worker threads, so the
        // test waits for both before checking the dialog's name.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return QBBackend.get().getSubscriptions().size() == 1 && ClanChatManager.get().getClanDialog() != null;
            }
        });
        assertEquals("501", ClanChatManager.get().getClanDialog().getName());
    }

    @Test
    public void anotherStatusShowsTheError() throws Exception {
        PreLoginActivity activity = fromSplash();
        WebView web = signInOn(activity, 0);
        // A redirect whose status is error shows an alert and leaves no valid user.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Api.getRedirectUrl() + "?status=error&code=401");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(WGUserSession.isValidUser());
    }

    @Test
    public void guestGoesOnWithTheRegion() throws Exception {
        PreLoginActivity activity = fromSplash();
        // Position 3 of the regions list is ASIA. The guest button goes on to the main screen with
        // that region stored but no signed-in user.
        shadowOf((ListView) activity.findViewById(R.id.regions)).performItemClick(3);
        activity.findViewById(R.id.guest).performClick();
        nextStarted(MainActivity.class);
        assertEquals(Regions.ASIA, WGUserSession.get().getRegion());
        assertFalse(WGUserSession.isValidUser());
    }
}
