package com.nordatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordatec.stubs.StubServers;
import com.nordatec.wg.WGUserSession;
import com.quickblox.core.QBBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's screen tests: the stub servers run, and each test starts as after a new
 * install, from the QuickBlox seed and with no app singleton left from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[] SINGLETONS = {"greendao.GreenDaoHelper", "wg.WGUserSession", "wg.RequestManager",
            "wg.ClansManager", "wg.WGProfileManager", "quickblox.QBUserManager", "quickblox.ChatService",
            "quickblox.RosterHelper", "quickblox.UserStatusManager", "timeline.LoadFeedsManager",
            "timeline.TimelineManager", "chat.ChatManager", "chat.ClanChatManager", "chat.QbMsgManager",
            "chat.StickersManager", "dialogs.DialogsManager"};

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @Before
    public void newInstall() throws Exception {
        QBBackend.get().reset();
        // Nothing destroys an earlier test's screens, so their broadcast receivers are dropped.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("com.nordatec." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("instan")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Stores the credentials that signing in as Commander_One (account 1001) leaves.
     */
    protected static void signedIn() {
        WGUserSession session = WGUserSession.get();
        session.saveCreds("token-1001", "Commander_One", 1001, System.currentTimeMillis() / 1000 + 86400);
        session.setCreatedAt(1400000000);
    }

    /**
     * Signs in as Commander_One and launches the app until the main screen is started, so that
     * the game profile, friends, QuickBlox account and chat login are there.
     */
    protected static MainActivity launchSignedIn() throws Exception {
        signedIn();
        start(SplashActivity.class, new Intent());
        return start(MainActivity.class, nextStarted(MainActivity.class));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper and gives the app's worker threads time, for about a simulated second.
     */
    protected static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Idles until the condition holds, failing after about 60 simulated seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (condition.call()) {
                return;
            }
            idle();
        }
        fail("condition not reached");
    }

    /**
     * Waits for the app to start an activity and checks that it is the given one.
     */
    protected static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
