/*
 * List adapter that draws cached chat dialogs as rows styled by dialog type and keeps track of one
 * selected row. Private dialogs show the opponent's clan emblem and online status; the opponent's
 * game profile is looked up through the user and profile managers, and RequestManager is asked to
 * fetch anything not yet cached. The public group shows the signed-in user's clan with a coloured
 * tag, and other dialogs get a generic group image. The selected row's background takes priority
 * over the background set for each type.
 */
package com.nordatec.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.quickblox.chat.model.QBDialogType;
import com.nordatec.R;
import com.nordatec.chat.StickersManager;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.TimeFormatter;
import com.nordatec.model.Profile;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.List;

public class DialogsAdapter extends AbstractListAdapter<CachedDialog> {

    private final UserStatusManager userStatusManager;
    private final WGProfileManager wgUserManager;
    /**
     * -1 means nothing is selected; getSelectedDialog returns null for it and for any position
     * outside the current item count.
     */
    private int selectedPosition = -1;
    private int mSelectedItemBackground, mTransparentBackground;
    private final int mClanBackground;
    private final String mPictureStub;

    public DialogsAdapter(Context context, List<CachedDialog> objects) {
        super(context, R.layout.view_dialog_list_item, objects);
        userStatusManager = UserStatusManager.getInstance();
        wgUserManager = WGProfileManager.get();
        Resources resources = context.getResources();
        mSelectedItemBackground = resources.getColor(R.color.gray_transparent_9C);
        mTransparentBackground = resources.getColor(android.R.color.transparent);
        mClanBackground = resources.getColor(R.color.black11);
        mPictureStub = context.getString(R.string.picture);
    }

    /**
     * Refreshes the whole list so that both the previous and the new selected row repaint their
     * backgrounds.
     */
    public void setSelected(int selected) {
        selectedPosition = selected;
        notifyDataSetChanged();
    }

    public CachedDialog getSelectedDialog() {
        if (selectedPosition >= 0 && selectedPosition < getCount()) {
            return getItem(selectedPosition);
        }
        return null;
    }

    @Override
    protected void initView(View convertView, CachedDialog item, int position) {
        // The last-message time is stored in seconds and converted to milliseconds, so 1,700
        // seconds becomes 1,700,000 ms; zero or less leaves the time blank.
        long sendTimeInMillis = item.getLastMessageDateSent() * 1000L;
        String time = "";
        if (sendTimeInMillis > 0) {
            time = TimeFormatter.getMessageSendTime(sendTimeInMillis);
        }

        setTextView(convertView, R.id.userLastMsgTime, time);
        setTextView(convertView, R.id.userName, item.getName());

        // The type is compared by its numeric code, and intValue is called on it, so getType must
        // not return null here.
        if (item.getType().intValue() == QBDialogType.PRIVATE.getCode()) {
            processPrivateChatItem(convertView, item);
            setTextView(convertView, R.id.userName, item.getName());
        } else if (item.getType().intValue() == QBDialogType.PUBLIC_GROUP.getCode()) {
            Profile profile = WGUserSession.get().getProfile();
            // The public group always shows the signed-in user's clan rather than data taken from
            // the dialog itself.
            Clan clan = ClansManager.get().getClan(profile.getClanId());
            if(clan != null) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append("[").append(clan.getTag()).append("] ");
                String color = clan.getColor();
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(color));
                // The colour span covers everything except the trailing space: with tag ABC the
                // builder holds "[ABC] " of length 6, so the span runs from 0 to 5 and colours
                // "[ABC]"; the clan name appended after the space is not coloured.
                spannableStringBuilder.setSpan(fcs,0, spannableStringBuilder.length()-1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableStringBuilder.append(clan.getName());

                setTextView(convertView, R.id.userName, spannableStringBuilder);
                setImage(convertView, R.id.userAvatar, clan.getEmblemUrl());
                setImage(convertView, R.id.onlineStatus, R.drawable.ic_star);
            } else {
                // With no cached clan, the row falls back to a stub image and an empty title.
                setImage(convertView, R.id.userAvatar, R.drawable.bg_group_chat_stab);
                setTextView(convertView, R.id.userName, "");
                setImage(convertView, R.id.onlineStatus, null);
            }
        } else {
            setTextView(convertView, R.id.userName, item.getName());
            setImage(convertView, R.id.onlineStatus, null);
            setImage(convertView, R.id.userAvatar, R.drawable.bg_group_chat_stab);
        }

        convertView.setTag(item);
        // The selection colour wins over the clan background of the public group.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(mSelectedItemBackground);
        } else if (item.getType().intValue() == QBDialogType.PUBLIC_GROUP.getCode()) {
            convertView.setBackgroundColor(mClanBackground);
        } else {
            convertView.setBackgroundColor(mTransparentBackground);
        }

        String lastMessage = item.getLastMessage();
        if (StringUtils.isEmpty(lastMessage)) {
            setTextView(convertView, R.id.userLastMsg, "");
            // A recycled row drops the unread count and bold name of the dialog it showed before.
            setTextView(convertView, R.id.unreadCount, null);
            ((TextView) convertView.findViewById(R.id.userName)).setTypeface(null, Typeface.NORMAL);
        } else {
            // Messages that start with either sticker prefix are shown as the picture placeholder
            // text instead of their raw value.
            if(lastMessage.startsWith("http://sc.mogicons.com/") || lastMessage.startsWith(StickersManager.STICKER_PREFIX)) {
                lastMessage = mPictureStub;
            }
            setTextView(convertView, R.id.userLastMsg, lastMessage);
            // Unread count and bold name follow the dialog's unread count.
            TextView name = (TextView) convertView.findViewById(R.id.userName);
            Integer unreadCount = item.getUnreadCount();
            String count = getUnreadCount(unreadCount);
            setTextView(convertView, R.id.unreadCount, count);
            name.setTypeface(null, StringUtils.isEmpty(count) ? Typeface.NORMAL : Typeface.BOLD);
        }
    }

    private String getUnreadCount(Integer count) {
        // Null or zero gives null, which clears the badge and keeps the name in normal weight; 5
        // gives "5", and 150 is capped to "99+".
        return count == null || count == 0 ? null :
                count > 99 ? "99+" : String.valueOf(count);
    }

    private void processPrivateChatItem(View convertView, CachedDialog item) {
        // The opponent's chat id is mapped to a game id; when no mapping is known yet, a profile
        // update is requested and the avatar and status are not set in this pass.
        Integer qbID = ChatService.getOpponentIDForPrivateDialog(item);
        Long wgID = QBUserManager.get().getWGUserID(qbID);
        if (wgID == null) {
            RequestManager.get().updateQBProfile(qbID);
        } else {
            WGProfile profile = wgUserManager.getProfile(wgID);
            // A missing profile starts an async fetch and leaves the avatar unset for now, but the
            // online status below is still updated.
            if (profile == null) {
                RequestManager.get().updateProfilesAsync(wgID);
            }
            Clan clan;
            if (profile != null) {
                clan = ClansManager.get().getClan(profile.getClanId());
                if (clan != null) {
                    setImage(convertView, R.id.userAvatar, clan.getEmblemUrl());
                } else {
                    setImage(convertView, R.id.userAvatar, R.drawable.bg_single_user_stab);
                }
            }
            // The status defaults to away and switches to online only when the status manager
            // reports this chat user as online.
            int status = R.drawable.ic_away;
            if (userStatusManager.isOnline(qbID)) {
                status = R.drawable.ic_online;
            }
            setImage(convertView, R.id.onlineStatus, status);
        }
    }
}
