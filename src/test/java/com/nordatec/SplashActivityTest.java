package com.nordatec;

import android.app.AlertDialog;
import android.content.Intent;

import com.nordatec.helper.PrefHelper;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.BaseService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SplashActivityTest extends AppTest {

    @Test
    public void guestEndsOnTheSignInScreen() throws Exception {
        start(SplashActivity.class, new Intent());
        nextStarted(PreLoginActivity.class);
    }

    @Test
    public void signedInPlayerIsRefreshedSignedUpAndLandsOnTheMainScreen() throws Exception {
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
        PrefHelper.put("TOKEN_QB_RELEASE", "cached-token");
        PrefHelper.put("EXPIRE_QB_RELEASE", System.currentTimeMillis() + 3600000);
        start(SplashActivity.class, new Intent());
        nextStarted(MainActivity.class);
        assertEquals("cached-token", BaseService.getBaseService().getToken());
    }

    @Test
    public void expiredTokenGivesANewSession() throws Exception {
        PrefHelper.put("TOKEN_QB_RELEASE", "old-token");
        PrefHelper.put("EXPIRE_QB_RELEASE", System.currentTimeMillis() - 1000);
        start(SplashActivity.class, new Intent());
        nextStarted(PreLoginActivity.class);
        assertTrue(!"old-token".equals(PrefHelper.getString("TOKEN_QB_RELEASE")));
    }

    @Test
    public void noConnectionShowsItsDialogAndRetryGoesOn() throws Exception {
        QBBackend.get().setFailure(new QBResponseException(0, "Connection failed. Please check your internet connection."));
        start(SplashActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        QBBackend.get().setFailure(null);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        nextStarted(PreLoginActivity.class);
    }
}
