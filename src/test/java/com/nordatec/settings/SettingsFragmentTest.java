/*
 * Exercises the settings tab of a signed-in main screen: the notification switch, the version line
 * and the two support actions. The switch is checked through the backend's push subscription
 * count, which waitForSubscriptions polls, together with the drawable of the check image.
 */
package com.nordatec.settings;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.friends.FindFriendsActivity;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTest {

    private static int subscriptions() throws Exception {
        return QBBackend.get().getSubscriptions().size();
    }

    /**
     * Polls until the backend holds exactly count subscriptions.
     */
    private static void waitForSubscriptions(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return subscriptions() == count;
            }
        });
    }

    @Test
    public void settingsSwitchNotificationsAndReachSupport() throws Exception {
        MainActivity activity = launchSignedIn();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Notifications start on, shown by one subscription and the checked drawable.
        waitForSubscriptions(1);
        ImageView check = (ImageView) view.findViewById(android.R.id.checkbox);
        assertEquals(R.drawable.bg_filter_checked, shadowOf(check.getDrawable()).getCreatedFromResId());

        // Each click on the row toggles the setting: off removes the subscription and shows the
        // unchecked drawable, on restores both.
        view.findViewById(R.id.container).performClick();
        waitForSubscriptions(0);
        assertFalse(SettingsFragment.isNotificationsEnabled());
        assertEquals(R.drawable.bg_filter_unchecked, shadowOf(check.getDrawable()).getCreatedFromResId());
        view.findViewById(R.id.container).performClick();
        waitForSubscriptions(1);
        assertTrue(SettingsFragment.isNotificationsEnabled());
        assertEquals(R.drawable.bg_filter_checked, shadowOf(check.getDrawable()).getCreatedFromResId());

        assertTrue(((TextView) view.findViewById(R.id.version)).getText().toString().startsWith("Version: "));
        view.findViewById(R.id.support).performClick();
        // Support opens a chooser whose wrapped intent is a mailto with a fixed subject and a body
        // carrying the version line.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com?subject=WoT Chat support", mail.getDataString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Version: "));

        view.findViewById(R.id.support_add_friend).performClick();
        // Adding support as a friend opens friend search with the support account's nickname as
        // the name extra.
        assertEquals("Support_Team", nextStarted(FindFriendsActivity.class).getStringExtra("ARG_USER_NAME"));
    }
}
