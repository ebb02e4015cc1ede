/*
 * Renders WGSearch rows in the same view_friend layout as the friend list. The nickname comes from
 * the row itself. The emblem comes from the locally stored profile for the account id and then
 * that profile's clan. The default drawable is used when either the profile or the clan is
 * missing. Both fragments call setQuery with the query that produced the rows.
 */
package com.nordatec.friends;

import android.content.Context;
import android.view.View;

import com.nordatec.R;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.model.WGSearch;
import com.nordatec.wg.ClansManager;
import com.nordatec.wg.WGProfileManager;

import java.util.List;

public class SearchFriendsAdapter extends AbstractListAdapter<WGSearch> {
    private ClansManager clansManager;
    private WGProfileManager friendsManager;

    private String query;

    public SearchFriendsAdapter(Context context, List<WGSearch> objects) {
        super(context, R.layout.view_friend, objects);

        clansManager = ClansManager.get();
        friendsManager = WGProfileManager.get();
    }

    @Override
    protected void initView(View convertView, WGSearch item, int position) {
        String nickname = item.getNickname();

        setTextView(convertView, R.id.userName, nickname);

        WGProfile profile = friendsManager.getProfile(item.getAccountId());
        // Without a locally known profile the thumbnail gets the stand-in image, so a reused row
        // does not keep the previous item's emblem.
        if (profile != null) {
            // A known profile whose clan is not stored gets the same default image as an unknown
            // profile.
            Clan clan = clansManager.getClan(profile.getClanId());

            if (clan != null) {
                setImage(convertView, R.id.thumbnail, clan.getEmblemUrl());
            } else {
                setImage(convertView, R.id.thumbnail, R.drawable.bg_single_user_stab);
            }
        } else {
            setImage(convertView, R.id.thumbnail, R.drawable.bg_single_user_stab);
        }
    }

    /**
     * Stores the query that produced the current rows; each fragment sets it right before putting
     * this adapter on its list.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
