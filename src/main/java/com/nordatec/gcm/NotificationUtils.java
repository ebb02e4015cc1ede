/*
 * Builds and posts the app's status-bar notifications. Both showNotification variants only prepare
 * an Intent, one for an in-app screen and one that views a URL. Each then hands it to
 * createNotification, which wraps it in a PendingIntent and posts it under the given ID, replacing
 * any notification already shown with that ID.
 */
package com.nordatec.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.nordatec.R;
import com.nordatec.chat.StickersManager;

public class NotificationUtils {

    public static void showNotification(final Context context, final Class<? extends Activity> cls,
                                        String message, Bundle bundle, final int notificationId) {

        Intent intent = new Intent(context, cls);
        intent.putExtra(GcmConsts.EXTRA_GCM_MESSAGE, message);
        if (bundle != null) {
            // Bundle extras are added after the message, so a bundle entry with the same key would
            // override it.
            intent.putExtras(bundle);
        }

        // Stickers and image links are displayed as a generic picture label; the intent above
        // already holds the original text.
        boolean isImageUrl = message.startsWith("http://sc.mogicons.com/") || message.startsWith(StickersManager.STICKER_PREFIX);

        if (isImageUrl) {
            message = context.getString(R.string.picture);
        }

        createNotification(context, message, notificationId, intent);

    }

    public static void showNotification(final Context context, String msg, String url, int notificationId) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        createNotification(context, msg, notificationId, intent);
    }

    protected static void createNotification(final Context context, final String message, final int notificationId, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code, so each notification keeps its own extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Lollipop and later draw small icons as a flat silhouette from their alpha channel, hence
        // a separate drawable there.
        int smallIconId = R.drawable.ic_launcher_wotc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIconId = R.drawable.ic_notification_wotc;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Only alert once: re-posting under an ID that is still showing updates the text without
        // playing the sound again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setContentTitle(context.getString(R.string.notification_title)).setContentText(message)
                .setAutoCancel(true).setTicker(message).setSound(defaultSoundUri).setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public static void hideAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only those made here.
        notificationManager.cancelAll();
    }
}
