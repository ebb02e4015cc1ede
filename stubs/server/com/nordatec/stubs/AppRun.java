/*
 * Starts the launcher activity, then in each round runs the looper, follows any new start of one
 * of this app's activities and prints the screen only when its text has changed.
 */
package com.nordatec.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric from the manifest's launcher
 * activity, with the stub servers started. It plays Android's part and no more: it starts each
 * activity the app starts, runs the main looper, and prints each screen's activity, title and
 * visible texts. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity current = start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        String lastScreen = "";
        // Stops after 20 rounds in a row with no new activity and no changed screen; each round
        // advances the looper 500 ms, then sleeps 100 ms of real time.
        for (int quietRounds = 0; quietRounds < 20; quietRounds++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                current = start(next);
                quietRounds = 0;
            }
            String screen = describe(current);
            if (!screen.equals(lastScreen)) {
                System.out.println(screen);
                lastScreen = screen;
                quietRounds = 0;
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String describe(Activity activity) {
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + " | title: " + title + "\n");
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>())) {
            out.append("   ").append(text).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("   [dialog]\n");
            for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<String>())) {
                out.append("   ").append(text).append('\n');
            }
        }
        return out.toString();
    }

    private static List<String> texts(View view, List<String> found) {
        if (!view.isShown()) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
