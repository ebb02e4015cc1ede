/*
 * Shows the user's friend list, filters it locally as the user types, opens a tapped friend's
 * profile, and runs a floating action button menu whose add-friend item starts
 * FindFriendsActivity. One ListView swaps between friendsAdapter for the full list and
 * searchResultAdapter for filtered results. mIsDialogOpened tracks whether the menu is open, and
 * mProcessFabClick delays the launch until the menu's close animation ends. A broadcast receiver
 * is registered in onResume and unregistered in onPause, and it refreshes the adapters when stored
 * data or online states change.
 */
package com.nordatec.friends;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordatec.IBackListener;
import com.nordatec.IFabConfigurator;
import com.nordatec.IFabListener;
import com.nordatec.ProfileActivity;
import com.nordatec.R;
import com.nordatec.common.AnimatedSearchFragment;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.model.WGSearch;
import com.nordatec.utils.AnimatorUtils;
import com.nordatec.utils.UiUtils;
import com.nordatec.wg.WGUserSession;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends AnimatedSearchFragment implements IFabConfigurator,
        IFabListener, IBackListener {

    /**
     * Holds the full friend list and is the adapter set again by resetSearch.
     */
    private FriendsAdapter friendsAdapter;
    /**
     * Created on the first search and then refilled, holding the filtered friends as WGSearch
     * rows.
     */
    private SearchFriendsAdapter searchResultAdapter;
    private ListView listView;

    private FloatingActionButton mFabView;
    private View mOverlay;
    private View mAddFriendTitle;
    private View mAddFriendFab;

    /**
     * Whether the add-friend menu is open; onFabClick flips it before animating.
     */
    private boolean mIsDialogOpened = false;
    /**
     * Set only by the add-friend button, so closing the menu through the overlay, back or onStop
     * never launches the search screen.
     */
    private boolean mProcessFabClick = false;

    /**
     * Clan and user updates refresh only the search rows. UPDATE_USER_STATES refreshes both
     * adapters, since both kinds of row can depend on it. A receiver is delivered only the actions
     * in the filter built in onResume.
     */
    private final BroadcastReceiver mDBUpdateReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((action.equals("CLANS_UPDATED")
                    || action.equals("USERS_UPDATED"))
                    && searchResultAdapter != null) {
                searchResultAdapter.notifyDataSetChanged();
            }

            if (action.equals("UPDATE_USER_STATES")) {
                if (searchResultAdapter != null) {
                    searchResultAdapter.notifyDataSetChanged();
                }

                if (friendsAdapter != null) {
                    friendsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final Animation.AnimationListener mOnFabCloseAnimationListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // hide widgets to prevent possible clicks

                    setVisibilityFabMenu(View.GONE);

                    // The flag is cleared before launching, so a later plain close does not open
                    // the screen a second time.
                    if (mProcessFabClick) {
                        mProcessFabClick = false;
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            Intent intent = new Intent(activity, FindFriendsActivity.class);
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

    /**
     * A null bundle is replaced by an empty one, so this fragment always has arguments.
     */
    public static FriendsFragment newInstance(Bundle args) {
        FriendsFragment instance = new FriendsFragment();

        if (args == null) {
            args = new Bundle();
        }

        instance.setArguments(args);

        return instance;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_friends;
    }

    @Override
    public int getTitle() {
        return R.string.friends_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        Activity ctx = getActivity();
        if (view != null && ctx != null) {
            initViews(view);

            // Passing null here, as in onResume, loads the list that is shown before any search;
            // onDoSearch passes the query instead.
            List<WGProfile> wgProfileList = WGUserSession.get().getFriends(null);

            listView = (ListView) view.findViewById(R.id.friendsList);

            friendsAdapter = new FriendsAdapter(ctx, wgProfileList);
            listView.setAdapter(friendsAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A row is a WGSearch when the search adapter is shown and a WGProfile when
                    // the full list is shown; both lead to the same account id.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof WGSearch) {
                        openProfile(((WGSearch) item).getAccountId(), view);
                    } else if (item instanceof WGProfile) {
                        openProfile(((WGProfile) item).getId(), view);
                    }
                }
            });
        }
    }

    private void openProfile(Long id, View view) {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("detail:id", id);

        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity,
                        new Pair<View, String>(view.findViewById(R.id.thumbnail),
                                "detail:header:image"),
                        new Pair<View, String>(view.findViewById(R.id.userName),
                                "detail:header:title")
                );

        ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
    }

    @Override
    protected void resetSearch() {
        super.resetSearch();

        // After the base reset the list goes back to the full friend list instead of the last
        // search results.
        listView.setAdapter(friendsAdapter);
    }

    @Override
    protected void onDoSearch(final String searchParam) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The search runs at once against session data, with no minimum length and no server
            // call.
            showProgress();

            Log.d("TEST_SEARCH", "mSearchRunnable start " + searchParam);

            List<WGProfile> friends = WGUserSession.get().getFriends(searchParam);

            // When getFriends returns null nothing changes and the list keeps its current adapter.
            if (friends != null) {
                List<WGSearch> resultList = new ArrayList<WGSearch>(friends.size());
                for (WGProfile profile : friends) {
                    // Each matching profile becomes a WGSearch holding its id and nickname, so
                    // three matching friends give a three-row list in SearchFriendsAdapter.
                    resultList.add(new WGSearch(profile.getId().longValue(), profile.getNickname()));
                }

                Log.d("TEST_SEARCH", "mSearchRunnable result size: " + resultList.size());

                if (searchResultAdapter == null) {
                    searchResultAdapter = new SearchFriendsAdapter(activity, resultList);
                } else {
                    searchResultAdapter.setItems(resultList);
                }

                searchResultAdapter.setQuery(searchParam);
                listView.setAdapter(searchResultAdapter);

                processResult(resultList, searchParam);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Search rows are redrawn on resume because profiles or clans may have changed while the
        // fragment was paused.
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The filter combines the database notifications with UPDATE_USER_STATES. Registering
            // here and unregistering in onPause keeps the receiver active only while the fragment
            // is resumed.
            IntentFilter notificationsIntentFilter =
                    GreenDaoHelper.getNotificationsIntentFilter();
            notificationsIntentFilter.addAction("UPDATE_USER_STATES");
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(mDBUpdateReciever, notificationsIntentFilter);
        }

        // The full list is reloaded on every resume so friends added elsewhere appear.
        List<WGProfile> wgProfileList = WGUserSession.get().getFriends(null);
        friendsAdapter.setItems(wgProfileList);
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDBUpdateReciever);
        }
    }

    private void initViews(View view) {
        mOverlay = view.findViewById(R.id.overlay);
        mAddFriendTitle = view.findViewById(R.id.add_friend);
        mAddFriendFab = view.findViewById(R.id.fab_add_friend);

        mAddFriendFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the toggle so that the end of the close animation starts
                // FindFriendsActivity; an overlay tap only toggles.
                mProcessFabClick = true;
                onFabClick();
            }
        });
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
    }

    @Override
    public void configure(FloatingActionButton view) {
        // The button is kept for onFabClick; until a non-null button arrives here, onFabClick does
        // nothing.
        if (view != null) {
            mFabView = view;

            view.setImageResource(R.drawable.ic_plus);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            Context context = view.getContext();
            if (params instanceof CoordinatorLayout.LayoutParams && context != null) {
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) params;

                // Placed at the bottom end, with explicit margins from fab_margin_main only before
                // Lollipop. Clearing the anchor id and anchor gravity detaches it from any view it
                // was anchored to.
                layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final int margin = context.getResources()
                            .getDimensionPixelSize(R.dimen.fab_margin_main);
                    layoutParams.rightMargin = margin;
                    layoutParams.bottomMargin = margin;
                }
                layoutParams.anchorGravity = Gravity.NO_GRAVITY;
                layoutParams.setAnchorId(View.NO_ID);
            }

            view.requestLayout();
        }
    }

    private void setVisibilityFabMenu(int state) {
        mAddFriendTitle.setVisibility(state);
        mAddFriendFab.setVisibility(state);
        mOverlay.setVisibility(state);
        // The add-friend button accepts clicks only while the menu is visible.
        mAddFriendFab.setClickable(state == View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An open menu is closed when the fragment stops.
        if (mIsDialogOpened) {
            onFabClick();
        }
    }

    @Override
    public void onFabClick() {
        if (mFabView != null) {
            View fabView = mFabView;

            FragmentActivity activity = getActivity();
            UiUtils.hideKeyboard(activity);

            // The flag is flipped before branching, so the first call opens the menu and the next
            // one closes it.
            mIsDialogOpened = !mIsDialogOpened;

            final int duration =
                    activity.getResources().getInteger(R.integer.fab_dialog_animation_duration);

            if (mIsDialogOpened) {
                // The menu views are made visible first so that their show animations can run.
                setVisibilityFabMenu(View.VISIBLE);

                AnimatorSet set = new AnimatorSet();
                // Rotates the button from 0 to 45 degrees and shrinks it to 0.7 scale, both over
                // the shared duration; the close branch plays the reverse.
                set.playTogether(
                        AnimatorUtils.getRotationAnimator(fabView, 0.f, 45.f, duration),
                        AnimatorUtils.getScaleAnimator(fabView, 1.f, 0.7f, duration)
                );
                set.start();

                mOverlay.animate().alpha(1.f).start();

                mAddFriendTitle.startAnimation(AnimationUtils
                        .loadAnimation(activity, R.anim.add_friend_title_show));
                mAddFriendFab.startAnimation(AnimationUtils
                        .loadAnimation(activity, R.anim.add_friend_fab_show));
            } else {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        AnimatorUtils.getRotationAnimator(fabView, 45.f, 0.f, duration),
                        AnimatorUtils.getScaleAnimator(fabView, 0.7f, 1.f, duration)
                );
                set.start();

                mOverlay.animate().alpha(0.f).start();

                Animation addFriendAnimation =
                        AnimationUtils.loadAnimation(activity, R.anim.add_friend_fab_hide);
                // Only the add-friend button's hide animation has the listener, and its end hides
                // the menu views and may start the pending launch.
                addFriendAnimation.setAnimationListener(mOnFabCloseAnimationListener);
                mAddFriendFab.startAnimation(addFriendAnimation);
                mAddFriendTitle.startAnimation(AnimationUtils
                        .loadAnimation(activity, R.anim.add_friend_title_hide));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean processed = false;

        if (mIsDialogOpened) {
            onFabClick();
            processed = true;
        }

        return processed;
    }
}
