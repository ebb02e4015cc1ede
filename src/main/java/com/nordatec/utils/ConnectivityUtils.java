/*
 * Checks the active network and, through checkConnectivity, tells the user when it cannot be used.
 * Both queries read the active NetworkInfo through getNetworkInfo. checkConnectivity first tests
 * availability and shows a dialog that can open wireless settings, then tests connection and shows
 * a short toast; it returns true only when both tests pass.
 */
package com.nordatec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.nordatec.R;

public class ConnectivityUtils {

    /**
     * True only when an active network exists and is connected; false when no network is active.
     */
    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo netInfo = getNetworkInfo(ctx);
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Available means connectivity is possible, a weaker test than connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which both callers turn into
     * false.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * Returns false for a null context, after showing the dialog, or after showing the toast.
     */
    public static boolean checkConnectivity(final Context context) {
        if (context == null) {
            return false;
        }
        if (!isNetworkAvailable(context)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(R.string.network_not_enabled);
            // Not cancelable, so the dialog closes only through one of its two buttons.
            alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            // NEW_TASK lets the settings screen start even when the context is not
                            // an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });

            alertDialogBuilder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else {
            // Reached when a network is available but not connected; this case gets a toast
            // instead of the dialog.
            if (!isNetworkConnected(context)) {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                return true;
            }
        }

        return false;
    }
}
