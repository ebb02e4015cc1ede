/*
 * Builds the settings screen: a notification toggle backed by a stored boolean, a version label,
 * and two underlined support links. onActivityCreated wires everything once the view exists. The
 * toggle flips the preference and registers or unregisters GCM when Play Services is available.
 * The email link opens a prefilled support message, and the user link opens the friend search for
 * the support account. isNotificationsEnabled is static so other code can read the same
 * preference, which defaults to on.
 */
package com.nordatec.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatec.R;
import com.nordatec.common.XFragment;
import com.nordatec.friends.FindFriendsActivity;
import com.nordatec.gcm.GooglePlayServicesHelper;
import com.nordatec.helper.PrefHelper;
import com.nordatec.utils.IntentUtils;
import com.nordatec.utils.ViewUtils;

public class SettingsFragment extends XFragment {
    private static final String PREF_NOTIFY_KEY = "NOTIFY_KEY";

    /**
     * Shown in the version label and also inserted into the device description sent in support
     * emails.
     */
    private String versionName = "Version: 1.0.5 (20)";

    public static SettingsFragment newInstance(Bundle args){
        SettingsFragment fragment = new SettingsFragment();
        // Guarantees a non-null arguments bundle, so callers may pass null.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        // getView is null when no view was created; then nothing is wired.
        if(view != null){

            View container = view.findViewById(R.id.container);
            final ImageView checkBox = (ImageView) container.findViewById(android.R.id.checkbox);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored state is read at click time rather than cached, so on a fresh
                    // install the first tap sees true and turns notifications off.
                    boolean enabled = isNotificationsEnabled();

                    GooglePlayServicesHelper helper = new GooglePlayServicesHelper();
                    // GCM registration changes only when Play Services is available, but the
                    // preference below is flipped either way.
                    if (helper.checkPlayServicesAvailable( getActivity(), true ) ){
                        if (!enabled) {
                            helper.registerForGcm("YOUR_GCM_SENDER_ID");
                        } else {
                            helper.unregisterFromGcm("YOUR_GCM_SENDER_ID");
                        }
                    }

                    PrefHelper.put(PREF_NOTIFY_KEY, !enabled);

                    // Shows the new state: previously enabled means now off, hence the unchecked
                    // image.
                    checkBox.setImageResource(enabled ? R.drawable.bg_filter_unchecked : R.drawable.bg_filter_checked);
                }
            });

            TextView title = (TextView) container.findViewById(android.R.id.title);
            title.setText(R.string.preference_notification);
            TextView desc = (TextView) container.findViewById(android.R.id.summary);
            desc.setText(R.string.preference_notification_description);

            // The initial checkbox reflects the stored value, checked when nothing has been stored
            // yet.
            boolean enabled = isNotificationsEnabled();
            checkBox.setImageResource(enabled ? R.drawable.bg_filter_checked : R.drawable.bg_filter_unchecked);

            ViewUtils.setTextView(view, R.id.version, versionName );

            initSupportEmail(view);
            initAddSupportFriend(view);
        }
    }



    /**
     * Formats the support text around the email address, then swaps that substring for an
     * underlined copy so only the address looks like a link, while the whole TextView takes the
     * click.
     */
    private void initSupportEmail(View view) {

        String support_email = getString(R.string.support_email);
        String supportText = getString(R.string.support_text, support_email);

        SpannableStringBuilder spannableEmail = new SpannableStringBuilder(support_email);
        spannableEmail.setSpan(new UnderlineSpan(), 0, spannableEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sb = new SpannableStringBuilder(supportText);

        // The formatted text must contain the address verbatim; otherwise indexOf yields -1 and
        // replace cannot locate the range.
        int indexOf = supportText.indexOf(support_email);
        sb.replace(indexOf, indexOf + support_email.length(), spannableEmail);

        TextView textSupport = (TextView) view.findViewById(R.id.support);
        textSupport.setText(sb);
        textSupport.setOnClickListener(mOnEmailClickListener);
    }



    /**
     * Same underline technique as initSupportEmail, applied to the support user name; a tap opens
     * the friend search.
     */
    private void initAddSupportFriend(View view){
        String support_user = getString(R.string.support_user );
        String supportTextUser = getString(R.string.support_text_add_user, support_user);

        SpannableStringBuilder spannableUser = new SpannableStringBuilder(support_user);
        spannableUser.setSpan(new UnderlineSpan(), 0, spannableUser.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder sb = new SpannableStringBuilder(supportTextUser);


        int indexOf = supportTextUser.indexOf(support_user);
        sb.replace(indexOf, indexOf + support_user.length(), spannableUser);

        TextView textSupport = (TextView) view.findViewById(R.id.support_add_friend);
        textSupport.setOnClickListener(mOnAddFriendClickListener);
        textSupport.setText(sb);
    }



    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_settings;
    }

    @Override
    public int getTitle() {
        return R.string.settings_title;
    }

    public static boolean isNotificationsEnabled(){
        // Defaults to true, so notifications count as enabled until the user turns them off.
        return PrefHelper.getBoolean(PREF_NOTIFY_KEY, true);
    }



    /**
     * Listener fields are initialized at construction, before onActivityCreated attaches them to
     * views, so they are never null when used.
     */
    private final View.OnClickListener mOnAddFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            // getActivity is null once the fragment is detached; the click is ignored then.
            if(activity != null){
                Intent intent = new Intent(activity, FindFriendsActivity.class);
                intent.putExtra("ARG_USER_NAME", activity.getString(R.string.support_user));
                startActivity(intent);
            }
        }
    };

    private final View.OnClickListener mOnEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            if(activity != null){
                Resources res = activity.getResources();
                // Fills the device description with manufacturer, product, OS release and
                // versionName, and sends it as the email body.
                String deviceDescription = res.getString(R.string.device_description, Build.MANUFACTURER, Build.PRODUCT, Build.VERSION.RELEASE, versionName);
                IntentUtils.sendEmail(activity,
                        res.getString(R.string.support_email),
                        res.getString(R.string.support_email_subj),
                        new SpannableStringBuilder(deviceDescription),
                        R.string.send_email_title
                );
            }
        }
    };



}
