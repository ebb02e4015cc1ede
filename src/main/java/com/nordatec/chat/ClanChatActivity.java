/*
 * Group chat screen for the signed-in user's clan, built on GroupChatActivity by overriding its
 * hooks. prepareData caches the clan from WGUserSession in mClan, which initHeader reads. Joining
 * requests no history and retries once on a no-response error, and after a successful join the
 * pending message from the intent is sent. The toolbar shows the clan emblem, a colored tag, the
 * name and the member count, and the menu opens the clan member list.
 */
package com.nordatec.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.nordatec.ISuccess;
import com.nordatec.R;
import com.nordatec.model.WGClan;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.WGUserSession;

import org.jivesoftware.smackx.muc.DiscussionHistory;

public class ClanChatActivity extends GroupChatActivity {
    /**
     * Set on the first retried join and never reset, so each activity instance retries at most
     * once.
     */
    private boolean retryJoin;

    private WGClan mClan;

    @Override
    protected void prepareData(){
        mClan = WGUserSession.get().getClan();
    }

    @Override
    protected void createQBDialog(ISuccess<QBDialog> listener){
        // Reports success at once with no dialog instead of creating one.
        listener.onSuccess(null);
    }

    @Override
    protected void join(final QBGroupChat groupChat){
        // join without loading any history
        DiscussionHistory history = new DiscussionHistory();
        // Zero stanzas asks the room to replay no past messages on join.
        history.setMaxStanzas(0);
        groupChat.join(history, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // sendMessageFromIntent runs only after the join succeeds, and it runs on
                        // the UI thread.
                        sendMessageFromIntent();
                    }
                });
            }

            @Override
            public void onError(final QBResponseException e) {
                String message = e.getMessage();
                // Only a message containing "No response received" is retried, and only once. Any
                // other error, or a second failure, shows a dialog.
                if (!retryJoin && !StringUtils.isEmpty(message) && message.contains("No response received")) {
                    retryJoin = true;
                    join(groupChat);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This exact registration-required text with status -1 gets its own
                            // dialog, and every error shown here is also logged.
                            if (e.getHttpStatusCode() == -1 && "XMPPError: registration-required - auth".equals(e.getMessage())) {
                                showNotInGroupDialog();
                            } else {
                                showErrorDialog();
                            }

                            CrashlyticsUtils.logException(e);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void initHeader() {
        if (mClan != null) {
            ViewUtils.setImage(mToolbar, R.id.userAvatar, mClan.getEmblemUrl());
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Example: tag ABC gives "[ABC] ", and ending the span at length minus one colors
            // "[ABC]" but not the space or the name appended after it.
            builder.append("[").append(mClan.getTag()).append("] ");
            String color = mClan.getColor();
            // parseColor throws on a string it cannot parse, so the clan color must be in a form
            // it accepts, such as #RRGGBB.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(color));
            builder.setSpan(fcs, 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.append(mClan.getName());
            ViewUtils.setTextView(mToolbar, R.id.userName, builder);
            setMembersCount();
        }
    }

    private void setMembersCount() {
        String participants = getString(R.string.participants);
        WGClan clan = WGUserSession.get().getClan();
        // Falls back to 1 when the session has no clan; this reads the session again rather than
        // using mClan.
        int clanCount = 1;
        if (clan != null) {
            clanCount = clan.getMembersCount();
        }
        mStatusView.setText(clanCount + " " + participants);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clan_chat_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.action_members) {
            Intent intent = new Intent(this, ClanMembersActivity.class);
            startActivity(intent);

            handled = true;
        }

        // Items other than members go to the parent's handling.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
