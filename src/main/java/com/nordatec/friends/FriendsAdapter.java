/*
 * Renders WGProfile rows in the view_friend layout: the nickname, then the clan emblem or a
 * default picture, then an online or away status icon. The clan and chat-user managers are fetched
 * once in the constructor. initView runs these steps for every bound row and ends by calling
 * updateSelected, an empty hook that subclasses override.
 */
package com.nordatec.friends;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nordatec.R;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.quickblox.UserStatusManager;
import com.nordatec.wg.ClansManager;

import java.util.List;

public class FriendsAdapter extends AbstractListAdapter<WGProfile> {
    private ClansManager clansManager;
    private QBUserManager qbManager;

    public FriendsAdapter(Context context, List<WGProfile> objects) {
        super(context, R.layout.view_friend, objects);

        clansManager = ClansManager.get();
        qbManager = QBUserManager.get();
    }

    @Override
    protected void initView(View convertView, WGProfile item, int position) {
        String nickname = item.getNickname();
        setTextView(convertView, R.id.userName, nickname);

        setAvatar(convertView, item);
        setStatus(convertView, item);
        updateSelected(convertView, item);
    }

    private void setStatus(View convertView, WGProfile item) {
        ImageView statusView = (ImageView) convertView.findViewById(R.id.onlineStatus);

        // A profile with no chat user id hides the icon. Otherwise the icon is ic_online when the
        // user is online and ic_away when not. Visibility is set on every bind because rows are
        // reused.
        Integer qbUserID = qbManager.getQBUserID(item.getId());
        if (qbUserID == null) {
            statusView.setVisibility(View.GONE);
        } else {
            boolean online = UserStatusManager.getInstance().isOnline(qbUserID);
            int status = R.drawable.ic_online;
            if (!online) {
                status = R.drawable.ic_away;
            }
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(status);
        }
    }

    private void setAvatar(View convertView, WGProfile item) {
        // The clan is looked up by the profile's clan id; with no clan the default drawable is
        // shown.
        Clan clan = clansManager.getClan(item.getClanId());

        if (clan != null) {
            setImage(convertView, R.id.thumbnail, clan.getEmblemUrl());
        } else {
            setImage(convertView, R.id.thumbnail, R.drawable.bg_single_user_stab);
        }
    }

    /**
     * Empty hook called last in initView, so an override can change the fully bound row.
     */
    protected void updateSelected(View convertView, WGProfile item) {
        // do nothing
    }
}
