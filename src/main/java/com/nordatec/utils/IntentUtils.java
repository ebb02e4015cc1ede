/*
 * Starts Android activities for links, sharing, dialing, e-mail and SMS. openUrl sends
 * e-mail-shaped strings to sendEmail and everything else to a view intent. The sendEmail overloads
 * all end in the six-argument form, which builds a mailto intent and shows a chooser.
 */
package com.nordatec.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

public class IntentUtils {

    /**
     * Format for the mailto URI: %1$s is the address and %2$s the subject, inserted as given.
     */
    public static final String BASIC_URI = "mailto:%1$s?subject=%2$s";

    public static void openUrl(Context ctx, String url, int titleResId) {
        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(url)) {
            if (isEmailValid(url)) {
                sendEmail(ctx, url);
            } else {
                Uri address = Uri.parse(!url.startsWith("http") ? "http://" + url : url);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                openlink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(openlink);
            }
        }
    }

    public static void shareString(Context ctx, String share, String comment, int titleResId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, share);
        intent.putExtra(Intent.EXTRA_SUBJECT, comment);
        // The chooser title comes from the titleResId string resource.
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(titleResId)));
    }

    public static void dialNumber(Context context, String number) {
        // Keeps only the dialable part of the number; ACTION_DIAL opens the dialer with it filled
        // in but does not place the call.
        String phone = PhoneNumberUtils.extractNetworkPortion(number);
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phone));
        context.startActivity(callIntent);
    }

    public static void sendEmail(Context context, String email) {
        // Uses an empty subject, no body and a fixed chooser title.
        sendEmail(context, email, "", null, "Select client");
    }

    /**
     * The int overloads resolve dialogTitle as a string resource and then delegate.
     */
    public static void sendEmail(Context context, String email, String subj, Spanned body, int dialogTitle) {
        sendEmail(context, email, subj, body, context.getString(dialogTitle));
    }

    public static void sendEmail(Context context, String email, String subj, Spanned body, String dialogTitle) {
        sendEmail(context, email, subj, body, null, dialogTitle);
    }

    public static void sendEmail(Context context, String email, String subj, Spanned body, Uri attachment, int dialogTitle) {
        sendEmail(context, email, subj, body, attachment, context.getString(dialogTitle));
    }

    public static void sendEmail(Context context, String email, String subj, Spanned body, Uri attachment, String dialogTitle) {
        // A null context makes this a no-op.
        if (context != null) {
            String uri = String.format(BASIC_URI, email, subj);

            Uri address = Uri.parse(uri);
            Intent openlink = new Intent(Intent.ACTION_SENDTO);
            openlink.setType("message/rfc822");

            openlink.putExtra(Intent.EXTRA_SUBJECT, subj);
            // Body and attachment are optional; each extra is added only when its value is
            // non-null.
            if (body != null) {
                openlink.putExtra(Intent.EXTRA_TEXT, body);
            }
            openlink.setData(address);
            if (attachment != null) {
                openlink.putExtra(Intent.EXTRA_STREAM, attachment);
            }
            openlink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(openlink, dialogTitle));
        }
    }

    public static boolean isEmailValid(CharSequence email) {
        // Whole-string match against the platform e-mail pattern, so surrounding spaces make it
        // fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void sendSMS(Context context, String sms) {
        // From KitKat on, sends plain text, aimed at the default SMS app when one is set; older
        // versions use the mms-sms view type with an sms_body extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sms);
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);
        } else {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", sms);
            context.startActivity(smsIntent);
        }
    }

}
