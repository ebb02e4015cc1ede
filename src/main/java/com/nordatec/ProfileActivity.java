/*
 * Shows one player's profile, identified by the long id in EXTRA_ID, and offers chat, invite and
 * friend actions for that player. onCreate may first wait on a session check, then initBase reads
 * the cached profile; if it is missing, initBase asks for one update and runs again. Once a
 * profile exists, the header and clan are filled in, and a lookup for a chat user whose login is
 * the id leads to processProfile whether it succeeds or fails. mQbUser is the shared switch: when
 * it is null, the message and friend buttons send an invite instead of opening a chat.
 */
package com.nordatec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.common.XActivity;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.TimeFormatter;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.IntentUtils;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.Set;

public class ProfileActivity extends XActivity {

    public static final String EXTRA_DIALOG = "dialog";
    public static final String EXTRA_MESSAGE = "message_toSend";

    public static final String EXTRA_ID = "detail:id";
    public static final String EXTRA_QBID = "detail:qbid";

    public static final String EXTRA_FORCE_UPDATE = "detail:forceUpdate";

    public static final String VIEW_NAME_HEADER_IMAGE = "detail:header:image";
    public static final String VIEW_NAME_HEADER_TITLE = "detail:header:title";

    /**
     * Read from EXTRA_ID, or 0 when the extra is absent; also used as the chat login string, in
     * the profile URL and as the extra passed to the chat screen.
     */
    private Long mWgId;
    /**
     * Stays null until getUserByLogin succeeds; null means the player has no chat account, so both
     * buttons take the invite path.
     */
    private QBUser mQbUser;
    private TextView mHeaderTitle;
    private ImageView mHeaderImageView;

    /**
     * Assigned by initBase; loadMain, removeFriendConfirm and sendInvite read it and are reached
     * only after initBase found it non-null.
     */
    private WGProfile profile;
    /**
     * The region code fills %s and mWgId fills %d, in that order, when the profile button is
     * clicked.
     */
    private String mUrl = "http://worldoftanks.%s/ru/community/accounts/%d";
    /**
     * Becomes true only once the update request reports back, so the next initBase pass shows the
     * error dialog instead of requesting again.
     */
    boolean wasBaseRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWgId = getIntent().getLongExtra(EXTRA_ID, 0);

        QBEntityCallback<QBUser> listener = new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                ProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initBase();
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                e.printStackTrace();
                showErrorDialog();
            }
        };

        // When checkSession returns true, initBase runs only later, from the listener's success
        // callback, on the UI thread. If that callback reports an error, the error dialog is shown
        // instead.
        if (!checkSession(listener)) {
            initBase();
        }

    }

    /**
     * Runs at most twice when no profile is cached: first it requests an update, then the update
     * callback runs it again. A second miss ends in the error dialog.
     */
    private void initBase() {
        profile = WGProfileManager.get().getProfile(mWgId);
        if (profile == null) {
            if (wasBaseRequested) {
                showErrorDialog();
            } else {
                // The result value is not checked; any reply triggers the retry, which decides
                // from the cache alone.
                RequestManager.get().updateProfile(mWgId, new ISuccess<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // Set before the retry is posted, so the retried initBase sees it and
                        // cannot request a second update.
                        wasBaseRequested = true;
                        // Posted to the UI thread because initBase looks up and changes views.
                        ProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initBase();
                            }
                        });
                    }
                });
            }
        } else {
            mHeaderImageView = (ImageView) findViewById(R.id.thumbnail);
            mHeaderTitle = (TextView) findViewById(R.id.userName);

            // Gives the header views the transition names published as public constants, so a
            // shared-element transition into this screen can match them.
            ViewCompat.setTransitionName(mHeaderImageView, VIEW_NAME_HEADER_IMAGE);
            ViewCompat.setTransitionName(mHeaderTitle, VIEW_NAME_HEADER_TITLE);

            // Must follow the two findViewById calls above, because loadMain writes into
            // mHeaderTitle and mHeaderImageView.
            loadMain();

            // The progress indicator stays up until processProfile hides it; both callbacks below
            // reach processProfile.
            showProgress();

            // The chat login is the decimal text of the id, e.g. id 12345 looks up login "12345".
            QBUsers.getUserByLogin(String.valueOf(mWgId), new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    // A found user is also stored in QBUserManager before processProfile runs.
                    QBUserManager.get().addUser(qbUser);
                    mQbUser = qbUser;
                    processProfile();
                }

                @Override
                public void onError(QBResponseException e) {
                    // A failed lookup leaves mQbUser null, so the screen falls back to the invite
                    // layout.
                    processProfile();
                }
            });

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.wot_profile);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            initProfileButton();

        }
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_profile;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The key is used exactly as spelled; when it is true, back from this screen also starts
        // MainActivity.
        boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTFICATION", false);

        if (fromNotification) {
            Intent i = new Intent(this, MainActivity.class);
            ActivityCompat.startActivity(this, i, null);
        }
    }

    private void initProfileButton() {
        View profileButton = findViewById(R.id.viewProfileButton);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format(mUrl, WGUserSession.get().getRegion().code(), mWgId);
                IntentUtils.openUrl(ProfileActivity.this, url, R.string.open_profile);
            }
        });
    }

    /**
     * Called after the chat-user lookup and again after removeFriend, so it rebuilds the buttons
     * and last-seen text from the current mQbUser and friend sets.
     */
    private void processProfile() {
        hideProgress();

        initMessageButton();

        String lastSeenMsg = "";

        if (mQbUser != null) {
            // Without a chat user the last-seen text is set to empty, which clears any earlier
            // value.
            lastSeenMsg = getString(R.string.last_seen) + TimeFormatter.getLastSeenTime(mQbUser.getLastRequestAt());
        }
        TextView lastSeenView = (TextView) findViewById(R.id.lastSeen);
        lastSeenView.setText(lastSeenMsg);

        initFriendButton();
    }

    /**
     * The icon reflects friendship when this runs, but the click handler checks isUserFriend
     * again, so it acts on the state at click time.
     */
    private void initFriendButton() {
        ImageView friendButton = (ImageView) findViewById(R.id.addToContacts);
        if (isUserFriend()) {
            friendButton.setImageResource(R.drawable.btn_remove_from_friend);
        } else {
            friendButton.setImageResource(R.drawable.btn_add_to_friend);
        }

        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Priority: an existing friend is offered removal first, then chat if an account
                // exists, and otherwise an invite.
                if (isUserFriend()) {
                    removeFriendConfirm();
                } else if (mQbUser != null) {
                    openChat();
                } else {
                    sendInvite(profile);
                }
            }
        });
    }

    private void removeFriendConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = getString(R.string.remove_friend_title, profile.getNickname());
        builder.setTitle(title);

        String msg = getString(R.string.remove_friend_msg, profile.getNickname());
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ProfileActivity.this.removeFriend();
            }
        });

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A player counts as a friend if the id is in either set; a null set counts as not containing
     * it.
     */
    private boolean isUserFriend() {
        WGUserSession wgUserSession = WGUserSession.get();
        Set<Long> wgFriends = wgUserSession.getWGFriends();
        Set<Long> rosterFriends = wgUserSession.getRosterFriends();

        return (wgFriends != null && wgFriends.contains(mWgId))
                || (rosterFriends != null && rosterFriends.contains(mWgId));
    }

    /**
     * Removes the id only from the sets that hold it, then calls processProfile to refresh the
     * icon and texts.
     */
    private void removeFriend() {
        WGUserSession wgUserSession = WGUserSession.get();
        Set<Long> wgFriends = wgUserSession.getWGFriends();
        if (wgFriends != null && wgFriends.contains(mWgId)) {
            wgUserSession.removeFromWGFriends(mWgId);
        }

        Set<Long> rosterFriends = wgUserSession.getRosterFriends();
        if (rosterFriends != null && rosterFriends.contains(mWgId)) {
            wgUserSession.removeFromQBFriend(mWgId, mQbUser);
        }

        processProfile();
    }

    /**
     * The clan line and emblem are shown only when ClansManager has the profile's clan.
     */
    private void loadMain() {
        mHeaderTitle.setText(profile.getNickname());

        Clan clan = ClansManager.get().getClan(profile.getClanId());
        if (clan != null) {
            TextView clanView = (TextView) findViewById(R.id.userClan);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // The tag is wrapped in brackets and the whole text is coloured, e.g. tag ABC gives
            // [ABC], length 5, spanned from 0 to 5.
            spannableStringBuilder.append("[").append(clan.getTag()).append("]");
            String color = clan.getColor();
            // The clan colour string is turned into a colour int by Color.parseColor.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(color));
            spannableStringBuilder.setSpan(fcs, 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            clanView.setText(spannableStringBuilder);
            clanView.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(clan.getEmblemUrl(), mHeaderImageView);
        }
    }

    /**
     * The label and the comment view switch on mQbUser; the click handler reads mQbUser again when
     * clicked.
     */
    private void initMessageButton() {
        TextView messageButton = (TextView) findViewById(R.id.sendQuickMessage);
        TextView info = (TextView) findViewById(R.id.inviteComment);
        if (mQbUser != null) {
            messageButton.setText(R.string.send_message);
            info.setVisibility(View.GONE);
        } else {
            messageButton.setText(R.string.invite_message);
            info.setVisibility(View.VISIBLE);
        }
        messageButton.setVisibility(View.VISIBLE);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mQbUser != null) {
                    openChat();
                } else {
                    sendInvite(profile);
                }
            }
        });
    }

    protected void openChat() {
        Intent intent = new Intent(this, PrivateChatActivity.class);
        // The chat screen receives the player id under EXTRA_ID, not the chat user.
        intent.putExtra(ProfileActivity.EXTRA_ID, mWgId);
        ActivityCompat.startActivity(ProfileActivity.this, intent, null);
    }

    /**
     * Shares an invite text, logs the invite for analytics and stores an invites record holding
     * the signed-in user's id and the invited player's id.
     */
    private void sendInvite(WGProfile profile) {
        WGUserSession wgUserSession = WGUserSession.get();

        String inviteMsg = getString(R.string.invite_msg, wgUserSession.getNickname()) + " "
                + "https://play.google.com/store/apps/details?id=com.nordatec";

        // Sharing and logging run before the record is created and do not depend on its result.
        IntentUtils.shareString(this, inviteMsg, "", R.string.send_invite);
        AnalyticsImpl.get().logInvite(wgUserSession.getRegion());

        QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.setClassName("invites");
        qbCustomObject.put("who", wgUserSession.getSignInUserId());
        qbCustomObject.put("whom", profile.getId());

        // The record is created asynchronously; an error is only printed.
        QBCustomObjects.createObject(qbCustomObject, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                qbCustomObject.getCustomObjectId();
            }

            @Override
            public void onError(QBResponseException e) {
                e.printStackTrace();
            }
        });
    }


}
