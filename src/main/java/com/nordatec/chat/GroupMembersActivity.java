/*
 * Lists a group's members and lets the current user untick members and return the edited list, but
 * only when the caller marks that user as the owner. The incoming "FRIENDS" QuickBlox IDs become
 * profiles for display and WG IDs for the selection set. On accept, the selection is converted
 * back to QuickBlox IDs and returned with RESULT_OK. For non-owners nothing is preselected, taps
 * do nothing and there is no accept action, so the screen is view-only.
 */
package com.nordatec.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.common.XActivity;
import com.nordatec.friends.SelectFriendsAdapter;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.wg.WGProfileManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupMembersActivity extends XActivity {

    public final static String OWNER = "isOwner";

    private ListView listView;
    private SelectFriendsAdapter friendsAdapter;
    private boolean isOwner;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_group_members;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the menu is invalidated and the list is built, because both depend on it.
        isOwner = getIntent().getBooleanExtra(OWNER, false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.group_actions_members);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invalidateOptionsMenu();
        initList();
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.friendsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isOwner) {
                    friendsAdapter.toggle(position);
                    friendsAdapter.notifyDataSetChanged();
                }
            }
        });

        ArrayList<Integer> QBids = getIntent().getIntegerArrayListExtra("FRIENDS");

        List<WGProfile> friends = new ArrayList<>();
        QBUserManager qbUserManager = QBUserManager.get();
        WGProfileManager profileManager = WGProfileManager.get();
        ChatService.getInstance(); //force create
        for (Integer friendQbId : QBids) {
            // The signed-in user is not listed, so they cannot untick themselves.
            if (!friendQbId.equals(WGUserSession.get().getSignInUserId())) {
                Long wgUserID = qbUserManager.getWGUserID(friendQbId);
                WGProfile profile = wgUserID != null ? profileManager.getProfile(wgUserID) : null;
                // IDs without a cached profile are not shown.
                if (profile != null) {
                    friends.add(profile);
                }
            }
        }

        ArrayList<Long> WGids = SelectFriendsActivity.QBtoWG(QBids);

        Set<Long> selected = new HashSet<>();
        // Owners start with every member ticked, so unticking a member marks that member for
        // removal.
        if (isOwner) {
            selected.addAll(WGids);
        }

        friendsAdapter = new SelectFriendsAdapter(this, friends, selected);
        listView.setAdapter(friendsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = false;
        if (isOwner) {
            getMenuInflater().inflate(R.menu.accept, menu);
            res = true;
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int i = item.getItemId();
        // The result holds only the ticked members; GroupChatActivity compares it against its
        // current members.
        if (i == R.id.accept) {
            Set<Long> selectedIds = friendsAdapter.getSelected();
            ArrayList<Integer> qbIds = SelectFriendsActivity.WGtoQB(selectedIds);
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("FRIENDS", qbIds);
            setResult(RESULT_OK, intent);
            finish();
            res = true;

        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
