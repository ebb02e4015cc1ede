package com.nordatec.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.nordatec.helper.ContextHolder;
import com.nordatec.settings.SettingsFragment;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Play services check plus GCM registration, which subscribes this device to QuickBlox pushes.
 * Registration and unregistration return at once and do their work in the background.
 */
public class GooglePlayServicesHelper {

    private static final String TAG = GooglePlayServicesHelper.class.getSimpleName();

    private static final int PLAY_SERVICES_REQUEST = 9000;

    /**
     * When Play services is missing and showErrorDialog is set, its error dialog is shown if the
     * user can resolve the error.
     */
    public boolean checkPlayServicesAvailable(Activity activity, boolean showErrorDialog) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (showErrorDialog && availability.isUserResolvableError(resultCode)) {
            availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_REQUEST).show();
        }
        return false;
    }

    /**
     * Used after a sign-in: registers for pushes only when notifications are enabled and Play
     * services is available.
     */
    public void registerForGcmIfEnabled(Activity activity) {
        if (SettingsFragment.isNotificationsEnabled() && checkPlayServicesAvailable(activity, false)) {
            registerForGcm("YOUR_GCM_SENDER_ID");
        }
    }

    public void registerForGcm(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = ContextHolder.getContext();
                    String token = InstanceID.getInstance(context).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
                    subscription.setEnvironment(QBEnvironment.PRODUCTION);
                    subscription.setDeviceUdid(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    subscription.setRegistrationID(token);
                    QBPushNotifications.createSubscription(subscription, new QBEntityCallback<ArrayList<QBSubscription>>() {
                        @Override
                        public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
                            Log.d(TAG, "subscribed to pushes");
                        }

                        @Override
                        public void onError(QBResponseException e) {
                            Log.w(TAG, "push subscription failed", e);
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "GCM registration failed", e);
                }
            }
        }).start();
    }

    public void unregisterFromGcm(final String senderId) {
        QBPushNotifications.getSubscriptions(new QBEntityCallback<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
                for (QBSubscription subscription : subscriptions) {
                    QBPushNotifications.deleteSubscription(subscription.getId(), new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void result, Bundle bundle) {
                            Log.d(TAG, "push subscription removed");
                        }

                        @Override
                        public void onError(QBResponseException e) {
                            Log.w(TAG, "push subscription not removed", e);
                        }
                    });
                }
            }

            @Override
            public void onError(QBResponseException e) {
                Log.w(TAG, "push subscriptions not read", e);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InstanceID.getInstance(ContextHolder.getContext()).deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    Log.w(TAG, "GCM token not deleted", e);
                }
            }
        }).start();
    }
}
