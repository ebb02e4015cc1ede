/*
 * Base activity that sets the subclass's layout, colours the status bar on Lollipop and later,
 * tracks paused and destroyed state, and provides helpers for the progress view and the error
 * dialog. checkSession starts initQuickbloxSession when either the QuickBlox auth session or the
 * chat login is inactive. initQuickbloxSession reuses a cached, unexpired token from preferences;
 * otherwise it creates a new session and caches that session's token and expiry. Both paths lead
 * to relogin, which registers and logs in to chat and reports the outcome to the caller's listener
 * on the UI thread. A progress dialog stays up from the start of the restore until it succeeds or
 * fails.
 */
package com.nordatec.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.BaseServiceException;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.BaseService;
import com.quickblox.users.model.QBUser;
import com.nordatec.R;
import com.nordatec.helper.PrefHelper;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QbAuthUtils;
import com.nordatec.utils.EncryptionHelper;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.WGUserSession;

import java.util.Date;

/**
 * Abstract class which provides common activity functionality. To create activity extend this class.
 */
public abstract class XActivity extends AppCompatActivity {
    /**
     * Set in onPause and cleared in onResume, so subclasses can tell whether the activity is
     * currently paused.
     */
    protected boolean mIsPaused = false;

    /**
     * Set in onDestroy; showErrorDialog checks it so that no dialog is built for a destroyed
     * activity.
     */
    private boolean mIsDestroyed = false;
    private View mProgress;
    private ProgressDialog mRestoreSessionDialog;

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState Bundle object which may contain activity state dump.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById call below, otherwise the progress view
        // cannot be found.
        setContentView(getActivityLayout());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBackground));
        }

        mIsDestroyed = false;
        // This can be null if the layout has no view with that id; showProgress and hideProgress
        // then do nothing.
        mProgress = findViewById(getProgressBarId());
    }

    /**
     * Preference keys for the cached session token and its expiry, stored as epoch milliseconds.
     */
    protected static final String EXPIRE_QB = "EXPIRE_QB_RELEASE";
    protected static final String TOKEN_QB = "TOKEN_QB_RELEASE";
    public static final String EXTRA_FROM_NOTIFICATION = "FROM_NOTFICATION";

    /**
     * Returns true when a restore has been started, in which case the listener is called later;
     * false means both the session and the chat login are active and the listener is not called.
     */
    protected boolean checkSession(final QBEntityCallback<QBUser> listener) {
        boolean isQbSessionActive = QbAuthUtils.isSessionActive();
        QBChatService instance = QBChatService.getInstance();

        boolean isLoggedIn = instance.isLoggedIn();
        if (!isQbSessionActive || !isLoggedIn) {
            initQuickbloxSession(listener);
            return true;
        }
        return false;
    }

    /**
     * Whether the chat login succeeds or fails, the restore dialog is hidden and the listener,
     * when not null, is called on the UI thread.
     */
    private void relogin(final QBEntityCallback<QBUser> listener) {
        ChatService.registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser qbUser, final Bundle bundle) {
                hideRestoreSessionDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onSuccess(qbUser, bundle);
                    }
                });

            }

            @Override
            public void onError(final QBResponseException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideRestoreSessionDialog();
                        if (listener != null)
                            listener.onError(e);
                    }
                });
            }
        });
    }

    protected void initQuickbloxSession(final QBEntityCallback<QBUser> listener) {
        showRestoreSessionDialog();
        String token = PrefHelper.getString(TOKEN_QB);
        long expire = PrefHelper.getLong(EXPIRE_QB);

        // A new session is needed when no token is cached or the stored expiry is missing (zero or
        // less) or already past; for example, an expiry one second before now fails the last
        // check.
        if (StringUtils.isEmpty(token) || expire <= 0 || expire <= System.currentTimeMillis()) {
            // Chat credentials come from the signed-in user's account id and creation time; the
            // password is the trimmed encrypted form of the two joined together.
            String name = String.valueOf(WGUserSession.get().getAccountId());
            String password = String.valueOf(WGUserSession.get().getCreatedAt());
            QBUser user = new QBUser(name, EncryptionHelper.safeEncryptString(name + password).trim());

            QBEntityCallbackImpl<QBSession> initSession = new QBEntityCallbackImpl<QBSession>() {
                @Override
                public void onSuccess(QBSession qbSession, Bundle bundle) {
                    // If reading the token or its expiry throws, nothing is cached, but relogin
                    // still runs.
                    try {
                        String token = BaseService.getBaseService().getToken();
                        ChatService.getInstance().setToken(token);
                        Date expirationDate = BaseService.getBaseService().getTokenExpirationDate();
                        PrefHelper.put(TOKEN_QB, token);
                        PrefHelper.put(EXPIRE_QB, expirationDate.getTime());
                    } catch (BaseServiceException e) {
                        e.printStackTrace();
                    }
                    relogin(listener);
                }

                @Override
                public void onError(QBResponseException errors) {
                    hideRestoreSessionDialog();
                    if (listener != null)
                        listener.onError(errors);
                    // A failed session creation also clears any cached token and expiry.
                    PrefHelper.delete(TOKEN_QB);
                    PrefHelper.delete(EXPIRE_QB);
                }
            };

            QBAuth.createSession(initSession);
        } else {
            try {
                // Reuses the cached token and its expiry instead of creating a new session.
                BaseService.createFromExistentToken(token, new Date(expire));
                ChatService.getInstance().setToken(token);
            } catch (BaseServiceException e) {
                e.printStackTrace();
                // The bad cached token is dropped, so the next attempt creates a new session.
                PrefHelper.delete(TOKEN_QB);
                PrefHelper.delete(EXPIRE_QB);
            }
            // relogin runs even when restoring the cached token failed.
            relogin(listener);
        }
    }

    private void showRestoreSessionDialog() {
        // The dialog object is reused while it exists and is created again after
        // hideRestoreSessionDialog sets it to null.
        if (mRestoreSessionDialog == null) {
            mRestoreSessionDialog = new ProgressDialog(this);
        }
        mRestoreSessionDialog.setTitle(R.string.restore_session);
        mRestoreSessionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the restore dialog has the same effect as pressing Back.
                onBackPressed();
            }
        });
        mRestoreSessionDialog.show();
    }

    private void hideRestoreSessionDialog() {
        // Only a dialog that is showing gets dismissed and released; one that exists but is not
        // showing is kept for reuse.
        if (mRestoreSessionDialog != null && mRestoreSessionDialog.isShowing()) {
            mRestoreSessionDialog.dismiss();
            mRestoreSessionDialog = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
        // Dismissing the dialog here stops it from outliving the activity's window.
        hideRestoreSessionDialog();
    }

    public boolean isXDestroyed() {
        return mIsDestroyed;
    }

    /**
     * @return layout resource for the current activity.
     */
    protected abstract int getActivityLayout();

    /**
     * Shows error message without closing the activity.
     */
    protected void showErrorDialog() {
        showErrorDialog(false);
    }

    /**
     * Shows error message
     *
     * @param closeActivity If true once the alert is closed by user activity will be shut
     *                      down.
     */
    protected void showErrorDialog(boolean closeActivity) {
        // No dialog is built once the activity is finishing or destroyed.
        if (isFinishing() || mIsDestroyed) {
            return;
        }

        DialogInterface.OnClickListener posClick = null;
        DialogInterface.OnCancelListener onCancel = null;

        // Without closeActivity both listeners stay null, so dismissing the dialog only closes it;
        // with it, both the button and cancelling finish the activity.
        if (closeActivity) {
            posClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.general_error_title);
        dlg.setMessage(R.string.general_error_msg);
        dlg.setPositiveButton(R.string.close, posClick);
        dlg.setOnCancelListener(onCancel);

        AlertDialog alert = dlg.create();
        alert.show();
    }

    /**
     * Subclasses override this to point the progress helpers at a different view id.
     */
    protected int getProgressBarId() {
        return R.id.progress_bar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    protected void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }
}
