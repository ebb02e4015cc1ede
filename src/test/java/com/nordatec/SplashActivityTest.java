/*
 * Checks where the splash screen leads and how it gets the QuickBlox session. A guest ends on
 * sign-in, while a signed-in player reaches the main screen after the profile refresh and sign-up.
 * A cached token is reused until its expiry, and a failed connection shows a dialog whose buttons
 * retry. Failures are injected through the backend stub before the splash starts.
 */
package com.nordatec;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.nordatec.helper.PrefHelper;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.BaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    @Test
    public void guestEndsOnTheSignInScreen() throws Exception {
        start(SplashActivity.class, new Intent());
        nextStarted(PreLoginActivity.class);
    }

    @Test
    public void signedInPlayerIsRefreshedSignedUpAndLandsOnTheMainScreen() throws Exception {
        // With stored credentials, the splash refreshes the game profile and friends and creates
        // the QuickBlox user for login 1001, with the nickname as full name, before opening the
        // main screen.
        signedIn();
        start(SplashActivity.class, new Intent());
        nextStarted(MainActivity.class);
        assertEquals("Commander_One", WGUserSession.get().getProfile().getNickname());
        assertTrue(WGUserSession.get().getWGFriends().contains(1007L));
        assertEquals("Commander_One", QBBackend.get().getUserByLogin("1001").getFullName());
        assertEquals(QBBackend.get().getUserByLogin("1001").getId().intValue(), WGUserSession.get().getSignInUserId());
    }

    @Test
    public void cachedTokenIsReusedWhileNotExpired() throws Exception {
        signedIn();
        // The expiry is a millisecond timestamp an hour ahead, so the stored token must be reused
        // instead of starting a new session.
        PrefHelper.put("TOKEN_QB_RELEASE", "cached-token");
        PrefHelper.put("EXPIRE_QB_RELEASE", System.currentTimeMillis() + 3600000);
        start(SplashActivity.class, new Intent());
        nextStarted(MainActivity.class);
        assertEquals("cached-token", BaseService.getBaseService().getToken());
    }

    @Test
    public void expiredTokenGivesANewSession() throws Exception {
        PrefHelper.put("TOKEN_QB_RELEASE", "old-token");
        // An expiry one second in the past forces a new session, and its token replaces the stored
        // one.
        PrefHelper.put("EXPIRE_QB_RELEASE", System.currentTimeMillis() - 1000);
        start(SplashActivity.class, new Intent());
        nextStarted(PreLoginActivity.class);
        assertTrue(!"old-token".equals(PrefHelper.getString("TOKEN_QB_RELEASE")));
    }

    /**
     * Waits for the dialog, then clears the injected failure so that the next attempt made through
     * a button succeeds.
     */
    private static AlertDialog noConnectionDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        QBBackend.get().setFailure(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noConnectionShowsItsDialogAndRetryGoesOn() throws Exception {
        // The injected exception makes the session request fail, so the splash shows its dialog
        // instead of moving on.
        QBBackend.get().setFailure(new QBResponseException(0, "Connection failed. Please check your internet connection."));
        start(SplashActivity.class, new Intent());
        AlertDialog dialog = noConnectionDialog();
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        // The neutral button retries, and with the failure cleared the splash goes on to sign-in.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        nextStarted(PreLoginActivity.class);
    }

    @Test
    public void returningFromTheNetworkSettingsGoesOn() throws Exception {
        QBBackend.get().setFailure(new QBResponseException(0, "Connection failed. Please check your internet connection."));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup();
        // The positive button opens the wireless settings; idling the main looper runs the click
        // before the started intent is read.
        noConnectionDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Pausing and resuming simulates the return from settings, and the resume makes the splash
        // try again.
        splash.pause().resume();
        nextStarted(PreLoginActivity.class);
    }

    @Test
    public void pauseAndResumeBeforeItGoesOnStartsTheNextScreenOnce() throws Exception {
        // Pausing and resuming while the first attempt is still running must not start a second
        // PreLoginActivity. After the first start and another idle, no further activity is queued.
        Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().pause().resume();
        nextStarted(PreLoginActivity.class);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
