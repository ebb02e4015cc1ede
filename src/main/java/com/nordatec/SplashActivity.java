/*
 * Shows a splash screen until three one-shot gates complete: a minimum display timer, QuickBlox
 * session setup (plus chat login for a valid user), and a refresh of the signed-in user's profile.
 * onCreate starts the session and profile work. onResume starts the timer and a background thread
 * that blocks on all three gates, and onPause interrupts that thread. When every gate is done,
 * initAndStart either reruns session setup after a false init result or starts the chat managers
 * and opens MainActivity or the pre-login screen. Error dialogs let the user retry the failed
 * step, open wireless settings, or close the activity.
 */
package com.nordatec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.common.util.concurrent.SettableFuture;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.BaseServiceException;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.BaseService;
import com.quickblox.users.model.QBUser;
import com.nordatec.api.Api;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.chat.StickersManager;
import com.nordatec.common.XActivity;
import com.nordatec.gcm.GooglePlayServicesHelper;
import com.nordatec.helper.GsonHelper;
import com.nordatec.helper.PrefHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.Profile;
import com.nordatec.model.factory.ProfileFactory;
import com.nordatec.quickblox.ChatService;
import com.nordatec.utils.ConnectivityUtils;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGUserSession;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SplashActivity extends XActivity {
    /**
     * Transition name paired with the logo view in openPreLogin's shared-element animation.
     */
    public static final String MAIN_LOGO = "MAIN_LOGO";

    /**
     * Completes true once session setup, and login for a valid user, succeeds; completes false
     * when a dialog sends the user to settings or closes. initAndStart swaps in a fresh future
     * before retrying.
     */
    private SettableFuture<Boolean> mInitReady = SettableFuture.create();
    /**
     * Completed only by startByTimer, MIN_SPLASH milliseconds after a resume with network.
     */
    private SettableFuture<Boolean> mTimerReady = SettableFuture.create();
    /**
     * Completed after the profile refresh ends, success or not, or at once in onCreate when there
     * is no valid user.
     */
    private SettableFuture<Boolean> mProfileReady = SettableFuture.create();
    /**
     * Bound to the main looper, so startByTimer runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable startByTimer = new Runnable() {
        @Override
        public void run() {
            mTimerReady.set(true);
        }
    };
    /**
     * 2000 ms, so the splash stays up at least two seconds after onResume.
     */
    private static long MIN_SPLASH = 2000;
    private ProgressBar progressBar;
    /**
     * Volatile because continueApp can assign it from the wait thread (via initAndStart) while
     * onPause reads it on the UI thread.
     */
    private volatile Thread mWaitThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // One check decides both whether chat login runs and whether the profile refresh runs;
        // without a valid user the profile gate opens immediately.
        boolean validUser = WGUserSession.isValidUser();
        initQuickbloxSession(validUser);
        if (validUser) {
            updateWGSession();
        } else {
            mProfileReady.set(true);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_splash;
    }

    private void updateWGSession() {

        // OkHttp's execute() blocks, so the request runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(Api.getPersonalProfileUrl())
                        .build();

                try {
                    // Any failure here, whether network, missing body or parsing, falls to the
                    // catch below.
                    String jsonData = client.newCall(request).execute().body().string();
                    BaseModel base = GsonHelper.parse(jsonData, BaseModel.class);
                    Profile profile = ProfileFactory.parse(base, WGUserSession.get().getAccountId());
                    // A null profile clears the stored credentials; initAndStart rechecks
                    // isValidUser before choosing the next screen.
                    if (profile == null) {
                        WGUserSession.get().clearCreds();
                    } else {
                        WGUserSession.get().setProfile(profile);
                        RequestManager.get().updateProfileInfo(profile);
                    }
                } catch (Exception e) {
                    Log.d("PARSE_PROFILE", String.valueOf(e));
                }
                // Set outside the try so the gate opens even after an exception; otherwise the
                // wait thread would block forever.
                mProfileReady.set(true);
            }
        }).start();
    }

    /**
     * Reuses a cached token while its stored expiry is still ahead, or else creates a new session
     * through QBAuth and caches its token and expiry. Either way it then logs into chat when
     * validUser is true, or completes the init gate directly.
     */
    private void initQuickbloxSession(final boolean validUser) {
        String token = PrefHelper.getString("TOKEN_QB_RELEASE");
        long expire = PrefHelper.getLong("EXPIRE_QB_RELEASE");

        // Example: a missing expiry reads as 0, and a past one is below currentTimeMillis; both
        // take the new-session branch.
        if (!StringUtils.isEmpty(token) && expire > 0 && expire > System.currentTimeMillis()) {
            try {
                BaseService.createFromExistentToken(token, new Date(expire));
                ChatService.getInstance().setToken(token);
            } catch (BaseServiceException e) {
                e.printStackTrace();
                PrefHelper.delete("TOKEN_QB_RELEASE");
                PrefHelper.delete("EXPIRE_QB_RELEASE");
            }
            if (validUser) {
                registerAndLoginToQuickblox();
            } else {
                mInitReady.set(true);
            }
            Log.d("INIT_QUICKBLOX", "token expire in" + expire);
        } else {
            final long now = System.currentTimeMillis();
            QBEntityCallback<QBSession> initSession = new QBEntityCallback<QBSession>() {
                @Override
                public void onSuccess(QBSession qbSession, Bundle bundle) {
                    try {
                        String token = BaseService.getBaseService().getToken();
                        ChatService.getInstance().setToken(token);
                        Date expirationDate = BaseService.getBaseService().getTokenExpirationDate();
                        // Stored under the keys read above, with expiry in epoch milliseconds so
                        // it compares directly with currentTimeMillis.
                        PrefHelper.put("TOKEN_QB_RELEASE", token);
                        PrefHelper.put("EXPIRE_QB_RELEASE", expirationDate.getTime());
                    } catch (BaseServiceException e) {
                        e.printStackTrace();
                    }
                    if (validUser) {
                        registerAndLoginToQuickblox();
                    } else {
                        mInitReady.set(true);
                    }
                    long elapsed = System.currentTimeMillis() - now;
                    Log.d("TEST_INIT", "time success = " + elapsed);

                }

                @Override
                public void onError(QBResponseException errors) {
                    // Hidden while an error dialog is up.
                    progressBar.setVisibility(View.INVISIBLE);
                    // Clearing the cache makes the retry take the create-session branch.
                    PrefHelper.delete("TOKEN_QB_RELEASE");
                    PrefHelper.delete("EXPIRE_QB_RELEASE");
                    IRetryAction retryAction = new IRetryAction() {
                        @Override
                        public void retry() {
                            initQuickbloxSession(validUser);
                        }
                    };
                    // Status 0 with the SDK's connection-failure message counts as no network and
                    // gets the settings dialog; any other error gets the generic retry dialog and
                    // is reported to Crashlytics.
                    if (errors.getHttpStatusCode() == 0 && errors.getMessage() != null && errors.getMessage().equals("Connection failed. Please check your internet connection.")) {
                        showNoConnectionDialog(retryAction);
                    } else {
                        showQBErrorDialog(retryAction);
                        CrashlyticsUtils.logException(errors);
                    }
                }
            };
            QBAuth.createSession(initSession);
        }
    }

    /**
     * On success, registers for GCM push when enabled and completes the init gate with true. On
     * error, the dialog's retry calls this method again.
     */
    private void registerAndLoginToQuickblox() {
        ChatService.registerAndLoginToQuickblox(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                new GooglePlayServicesHelper().registerForGcmIfEnabled(SplashActivity.this);
                mInitReady.set(true);
            }

            @Override
            public void onError(QBResponseException e) {
                IRetryAction retryAction = new IRetryAction() {
                    @Override
                    public void retry() {
                        registerAndLoginToQuickblox();
                    }
                };
                // Same network-versus-other split as in initQuickbloxSession.
                if (e.getHttpStatusCode() == 0 && e.getMessage() != null && e.getMessage().equals("Connection failed. Please check your internet connection.")) {
                    showNoConnectionDialog(retryAction);
                } else {
                    showQBErrorDialog(retryAction);
                    CrashlyticsUtils.logException(e);
                }
            }
        });

    }

    /**
     * Both Yes and No complete the init gate with false; a Guava SettableFuture keeps its first
     * value, so this only matters while the gate is pending. initAndStart then reruns setup.
     */
    private void showNoConnectionDialog(final IRetryAction retryAction) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.network_not_enabled);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Needed so the settings screen opens as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mInitReady.set(false);
            }
        });
        // onResume passes null, and then the dialog offers no retry, only settings or close.
        if (retryAction != null) {
            alertDialogBuilder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    retryAction.retry();
                }
            });
        }

        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mInitReady.set(false);
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    /**
     * Requires a non-null retryAction, since the positive button calls it without a check.
     */
    private void showQBErrorDialog(final IRetryAction retryAction) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.network_not_enabled);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                retryAction.retry();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mInitReady.set(false);
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    private void initUI() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Shown from the start; a failed session creation hides it again.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without network, only the dialog appears; no timer or wait thread starts on this resume.
        if (ConnectivityUtils.isNetworkConnected(this)) {
            continueApp();
            // A new timer and a new waiting thread are started on every resume; onPause ends the
            // previous thread.
            mHandler.postDelayed(startByTimer, MIN_SPLASH);
        } else {
            showNoConnectionDialog(null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the wait thread stops; a posted startByTimer callback stays queued and can still
        // complete the timer gate.
        if (mWaitThread != null) {
            mWaitThread.interrupt();
        }
    }

    /**
     * Blocks a background thread until all three gates are set. An interrupt from onPause ends the
     * thread; other exceptions are ignored, so navigation is still attempted.
     */
    private void continueApp() {
        mWaitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // wait for the minimum splash time, QuickBlox init and profile update
                try {
                    // The gets block in turn, but all must finish; with a 2000 ms timer and a 3000
                    // ms init, the thread moves on at about 3000 ms.
                    mTimerReady.get();
                    mInitReady.get();
                    mProfileReady.get();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initAndStart();
            }
        });
        mWaitThread.start();
    }

    /**
     * Runs on the wait thread. It does nothing while paused and leaves the decision to the thread
     * started by the next onResume.
     */
    private void initAndStart() {
        if (!mIsPaused) {
            // Starts false, so an exception from get counts as not initialized.
            Boolean qbInited = false;
            try {
                // Returns at once, since continueApp already waited on this gate.
                qbInited = mInitReady.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // A false init result means the user went to settings or closed a dialog, so session
            // setup is run again, with a new gate and a new waiting thread.
            if (!qbInited) {
                boolean validUser = WGUserSession.isValidUser();
                // A completed future cannot be reset, so a new one is needed before setup runs
                // again.
                mInitReady = SettableFuture.create();
                initQuickbloxSession(validUser);
                continueApp();

            } else {
                // The chat managers are initialized on the UI thread, while navigation to
                // MainActivity below happens from this thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StickersManager.get().init();
                        ClanChatManager.get().init();
                    }
                });
                if (WGUserSession.isValidUser()) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    ActivityCompat.startActivity(this, intent, null);
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openPreLogin();
                        }
                    });
                }
            }
        }

    }

    private void openPreLogin() {
        Intent intent = new Intent(SplashActivity.this, PreLoginActivity.class);
        // The logo view is paired with MAIN_LOGO to animate it into the next screen.
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                new Pair<View, String>(findViewById(R.id.logo), MAIN_LOGO));
        ActivityCompat.startActivity(this, intent, activityOptions.toBundle());
        // Finishing waits 1000 ms rather than happening at once, so the splash stays behind the
        // logo transition.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Reruns whichever step failed, from the error dialogs' retry buttons.
     */
    interface IRetryAction {
        void retry();
    }
}
