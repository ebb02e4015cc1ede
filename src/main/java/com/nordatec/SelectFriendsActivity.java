/*
 * Lets the user tick, from their friends, those who have a chat account, and returns the ticks as
 * chat user ids under the FRIENDS extra. Chat ids passed in under FRIENDS seed the selection after
 * mapping to player ids, and friends whose chat id is among them are left out of the list.
 * Searching happens on submit only: queries of three or more characters filter nicknames without
 * regard to case, and shorter ones or collapsing the search restore the full list. WGtoQB and
 * QBtoWG translate ids through QBUserManager in both directions.
 */
package com.nordatec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.common.XActivity;
import com.nordatec.friends.SelectFriendsAdapter;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFriendsActivity extends XActivity implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    private ListView listView;
    private SelectFriendsAdapter friendsAdapter;
    /**
     * Friends whose player id maps to a chat id and is not among the passed-in ids; the full,
     * unfiltered list that searches restore.
     */
    private List<WGProfile> mInApp;
    private TextView sysMsg;
    private TextView mEmptyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_friends);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invalidateOptionsMenu();

        listView = (ListView) findViewById(R.id.friendsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                friendsAdapter.toggle(i);
                friendsAdapter.notifyDataSetChanged();
            }
        });

        // May be null when the caller passes no list; both uses below handle null.
        ArrayList<Integer> listExtra = getIntent().getIntegerArrayListExtra("FRIENDS");

        List<WGProfile> friends = WGUserSession.get().getFriends();
        mInApp = new ArrayList<>();
        QBUserManager userManager = QBUserManager.get();
        if (friends != null) {
            for (WGProfile friend : friends) {
                Integer qbId = userManager.getQBUserID(friend.getId());
                // Friends without a chat id are skipped; with no extra, every mapped friend is
                // kept.
                if (qbId != null
                        && ((listExtra != null && !listExtra.contains(qbId)) || (listExtra == null))) {
                    mInApp.add(friend);
                }
            }
        }

        sysMsg = (TextView) findViewById(R.id.systemMessage);
        processSystemMessage();


        // QBtoWG returns an empty list for a null extra, and the HashSet drops duplicate ids.
        Set<Long> selected = new HashSet<>(QBtoWG(listExtra));
        friendsAdapter = new SelectFriendsAdapter(this, mInApp, selected);
        listView.setAdapter(friendsAdapter);

        mEmptyResult = (TextView) findViewById(R.id.search_result_empty);

    }

    /**
     * Shows the no-friends message only when the unfiltered list is empty.
     */
    private void processSystemMessage() {
        if (mInApp.size() == 0) {
            sysMsg.setText(R.string.no_friends_in_app);
            sysMsg.setVisibility(View.VISIBLE);
        } else {
            sysMsg.setVisibility(View.GONE);
        }
    }


    @Override
    protected int getActivityLayout() {
        return R.layout.activity_select_friend;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_friend, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search restores the full list and hides the empty-result text.
        friendsAdapter.setItems(mInApp);
        mEmptyResult.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Short queries restore the full list but return false, leaving the submit to the
        // SearchView's default handling.
        if (query.length() < 3) {
            friendsAdapter.setItems(mInApp);
            mEmptyResult.setVisibility(View.GONE);
            processSystemMessage();

        } else if (mInApp.size() != 0) {
            List<WGProfile> resultList = new ArrayList<>(mInApp.size());
            String queryLC = query.toLowerCase();
            for (WGProfile profile : mInApp) {
                String nickname = profile.getNickname();

                // Case-insensitive substring match, e.g. query "tank" matches nickname "BigTank".
                if (nickname.toLowerCase().contains(queryLC.toLowerCase())) {
                    resultList.add(profile);
                }
            }

            sysMsg.setVisibility(View.GONE);

            Log.d("TEST_SEARCH", "onQueryTextSubmit result size: " + resultList.size());

            if (resultList.size() > 0) {
                mEmptyResult.setVisibility(View.GONE);
            } else {

                mEmptyResult.setText(getString(R.string.search_result_empty, query));
                mEmptyResult.setVisibility(View.VISIBLE);
            }

            friendsAdapter.setItems(resultList);
            listView.setAdapter(friendsAdapter);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false means typing alone never filters; only submit does.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept) {

            Set<Long> selected = friendsAdapter.getSelected();
            // Selected players with no known chat id are dropped from the result.
            ArrayList<Integer> qbIds = WGtoQB(selected);

            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("FRIENDS", qbIds);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps player ids to chat ids in iteration order, skipping unmapped ones, so the result can be
     * shorter; e.g. ids [1, 2] with only 1 mapped give one element. Null input gives an empty
     * list.
     */
    public static ArrayList<Integer> WGtoQB(Collection<Long> collection) {
        ArrayList<Integer> result = new ArrayList<>();
        if (collection != null) {
            QBUserManager manager = QBUserManager.get();
            for (Long wgId : collection) {
                Integer qbId = manager.getQBUserID(wgId);
                if (qbId != null) {
                    result.add(qbId);
                }
            }
        }
        return result;
    }


    /**
     * Reverse of WGtoQB with the same rules: unmapped chat ids are skipped and null input gives an
     * empty list.
     */
    public static ArrayList<Long> QBtoWG(Collection<Integer> collection) {
        ArrayList<Long> result = new ArrayList<>();
        if (collection != null) {
            QBUserManager manager = QBUserManager.get();
            for (Integer qbId : collection) {
                Long wgId = manager.getWGUserID(qbId);
                if (wgId != null) {
                    result.add(wgId);
                }
            }
        }
        return result;
    }


}
