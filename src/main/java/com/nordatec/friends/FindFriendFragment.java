/*
 * Lets the user search accounts by name through the remote RequestManager and open the profile of
 * a tapped result. newInstance can store a preset name in the arguments. onActivityCreated wires
 * up the list, the message view, an empty adapter and a Handler, then passes that preset name to
 * the inherited setQuery. onDoSearch sends queries of three or more characters and records the
 * latest one in mSearchParam. Success and failure callbacks are posted through the Handler, and a
 * success reply updates the list only if its query still matches mSearchParam.
 */
package com.nordatec.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.IFail;
import com.nordatec.ISuccess;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.common.AnimatedSearchFragment;
import com.nordatec.model.WGSearch;
import com.nordatec.utils.StringUtils;
import com.nordatec.wg.RequestManager;

import java.net.UnknownHostException;
import java.util.List;

public class FindFriendFragment extends AnimatedSearchFragment {
    private static final String ARG_USER_NAME = "ARG_USER_NAME";

    private SearchFriendsAdapter friendsAdapter;
    private ListView listView;
    private Handler mHandler;
    private TextView mSysMsg;
    /**
     * The latest query sent to the server, used to match replies. resetSearch sets it to null, so
     * any success reply still in flight is then dropped.
     */
    private String mSearchParam;

    /**
     * For a null or empty name no arguments bundle is attached, so onActivityCreated finds no args
     * and starts no preset search.
     */
    public static FindFriendFragment newInstance(String defaultUserName) {
        FindFriendFragment instance = new FindFriendFragment();

        if (!TextUtils.isEmpty(defaultUserName)) {
            Bundle args = new Bundle();
            args.putString(ARG_USER_NAME, defaultUserName);
            instance.setArguments(args);
        }

        return instance;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        Activity ctx = getActivity();
        // All views, the adapter and the Handler are set up only when both the view and the
        // activity exist.
        if (view != null && ctx != null) {
            listView = (ListView) view.findViewById(R.id.friendsList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is taken from whatever adapter the list holds, and only WGSearch
                    // rows open a profile.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof WGSearch) {
                        openProfile(((WGSearch) item).getAccountId(), view);
                    }
                }
            });
            mSysMsg = (TextView) view.findViewById(R.id.systemMessage);

            showInitialText();

            // The adapter starts with a null list; results arrive later through setItems.
            friendsAdapter = new SearchFriendsAdapter(ctx, null);
            listView.setAdapter(friendsAdapter);

            // A Handler built with no looper binds to the current thread's looper, here the main
            // thread running onActivityCreated, so the posted callbacks below touch views on that
            // thread.
            mHandler = new Handler();

            Bundle args = getArguments();

            if (args != null && args.containsKey(ARG_USER_NAME)) {
                setQuery(args.getString(ARG_USER_NAME));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsImpl.get().logSearch("FindFriend");
    }

    @Override
    protected void onDoSearch(final String searchParam) {
        // Queries shorter than three characters send nothing: "ab" falls to the else branch, while
        // "abc" starts a request.
        if (searchParam != null && searchParam.length() >= 3) {
            // Recorded before the request so the success callback can tell whether its reply
            // belongs to the newest query.
            mSearchParam = searchParam;
            showProgress();

            RequestManager.get().search(searchParam, new ISuccess<List<WGSearch>>() {
                @Override
                public void onSuccess(final List<WGSearch> result) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is hidden even when the reply is then dropped by the check
                            // below.
                            hideProgress();

                            // A reply for an earlier query, or one after the screen was left,
                            // is dropped.
                            if (!StringUtils.isEmpty(searchParam) && searchParam.equals(mSearchParam) && isAdded()) {
                                hideSysMsg();

                                // Rebuilds the adapter from the current activity if none exists;
                                // otherwise the same adapter is refilled.
                                if (friendsAdapter == null) {
                                    friendsAdapter = new SearchFriendsAdapter(getActivity(), result);
                                } else {
                                    friendsAdapter.setItems(result);
                                }

                                friendsAdapter.setQuery(searchParam);
                                // The adapter is set again so the list shows this adapter even if
                                // another one was set before.
                                listView.setAdapter(friendsAdapter);

                                // A null or empty result shows the not-found text with the query
                                // formatted into it, for example for "abc".
                                if (result == null || result.size() == 0) {
                                    showSysMsg(getString(R.string.search_not_found, searchParam));
                                }
                            }
                        }
                    });
                }
            }, new IFail<Exception>() {
                @Override
                public void onFail(final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An UnknownHostException gets the no-network text; any other
                            // exception gets the general error text.
                            if (e instanceof UnknownHostException) {
                                showSysMsg(R.string.no_network);
                            } else {
                                showSysMsg(R.string.general_error_msg);
                            }

                            hideProgress();
                        }
                    });
                }
            });
        } else {
            // A short or null query clears the results only once the adapter exists.
            if (friendsAdapter != null) {
                resetSearch();
            }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_find_friend;
    }

    @Override
    public int getTitle() {
        return R.string.find_friends;
    }

    @Override
    protected void resetSearch() {
        // Clearing mSearchParam makes a pending success reply fail the equals check, so it cannot
        // refill the cleared list.
        mSearchParam = null;
        friendsAdapter.setItems(null);
        showInitialText();
    }

    private void showInitialText() {
        showSysMsg(R.string.search_initial);
    }

    private void showSysMsg(int msgId) {
        mSysMsg.setText(msgId);
        mSysMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the text as well as hiding it, so a later visibility change alone shows nothing
     * stale.
     */
    private void hideSysMsg() {
        mSysMsg.setVisibility(View.GONE);
        mSysMsg.setText("");
    }

    private void showSysMsg(String text) {
        mSysMsg.setText(text);
        mSysMsg.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showProgress() {
        super.showProgress();
        // The message is hidden while progress shows, so the two never appear together.
        mSysMsg.setVisibility(View.GONE);
    }

    @Override
    protected int getProgressViewId() {
        return R.id.progress_bar;
    }

    /**
     * Sends the account id under "detail:id" and pairs the row's thumbnail and name views with
     * transition names that the shared-element animation matches to views on the opened screen.
     */
    private void openProfile(Long id, View view) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("detail:id", id);

        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(),
                        new Pair<View, String>(view.findViewById(R.id.thumbnail),
                                "detail:header:image"),
                        new Pair<View, String>(view.findViewById(R.id.userName),
                                "detail:header:title")
                );

        ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
    }

    @Override
    protected boolean autoExpandSearch() {
        return true;
    }
}
