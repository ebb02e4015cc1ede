/*
 * Subclasses use these static helpers to read a screen as the list of its visible texts, open the
 * chats tab, tap a row by its text, and type and send a message. They also build QBChatMessage
 * values and walk a chat's menu through a screen started for a result. Most helpers idle before or
 * after acting, so that the app's worker threads and looper work have run.
 */
package com.nordatec.chat;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.quickblox.chat.model.QBChatMessage;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the chat screen tests: what a screen shows, the chats list, sending and the screens
 * a chat starts for a result.
 */
public abstract class ChatJobTest extends AppTest {

    /**
     * Collects texts depth first, in child order. EditText and Button are TextView subclasses, so
     * their texts count too. Only the view's own visibility is checked, so a visible child of a
     * hidden group is still collected.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /**
     * Idles first so the screen reflects the results of pending work.
     */
    protected static List<String> screen(Activity activity) {
        idle();
        return texts(activity.getWindow().getDecorView());
    }

    public static ListView openChats(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        return (ListView) main.findViewById(R.id.dialogsList);
    }

    /**
     * Taps the first row of the list that shows the text.
     */
    protected static void tapRow(ListView list, String text) {
        // Only rows the list has laid out as children are searched. A child index becomes an
        // adapter position by adding the first visible position: for example, child 2 with first
        // visible position 5 is position 7.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // The failure lists every visible text of the list, to show what was there.
        throw new AssertionError(text + " not in " + texts(list));
    }

    protected static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.input_text_chat)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
    }

    /**
     * A message with the body and the given property names and values.
     */
    public static QBChatMessage message(String body, String... properties) {
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        // Properties come as name, value pairs, so message("hi", "a", "1") sets property a to 1.
        // An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < properties.length; i += 2) {
            message.setProperty(properties[i], properties[i + 1]);
        }
        return message;
    }

    protected static boolean hasBody(List<QBChatMessage> history, String body) {
        for (QBChatMessage message : history) {
            // Calling equals on the expected body keeps a message with a null body from throwing.
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the menu item and starts the screen it starts for a result.
     */
    protected static <T extends Activity> T menu(Activity chat, int itemId, Class<T> type) {
        chat.onOptionsItemSelected(new RoboMenuItem(itemId));
        // The item must start an activity for a result; that intent is then used to start the
        // screen as a real activity.
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return start(type, started.intent);
    }

    /**
     * Accepts on the screen started by menu and hands its result back to the chat.
     */
    protected static void accept(Activity screen, Activity chat) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.accept));
        Intent result = shadowOf(screen).getResultIntent();
        // receiveResult matches the screen's own intent against the chat's started-for-result
        // record to find the request code the result belongs to.
        shadowOf(chat).receiveResult(screen.getIntent(), Activity.RESULT_OK, result);
        idle();
    }
}
