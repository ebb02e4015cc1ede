package com.nordatec.chat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.nordatec.R;
import com.nordatec.common.XActivity;
import com.nordatec.friends.FriendsAdapter;
import com.nordatec.model.WGClan;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

/**
 * Lists the members of the player's clan whose profiles are stored.
 */
public class ClanMembersActivity extends XActivity {

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_group_members;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WGClan clan = WGUserSession.get().getClan();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(clan.getName());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.friendsList);
        list.setAdapter(new FriendsAdapter(this, WGProfileManager.get().getProfiles(clan.clanMembersId(), null)));
    }
}
