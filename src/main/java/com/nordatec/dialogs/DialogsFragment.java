/*
 * Shows the user's chat dialogs in a list, with name search, pull-to-refresh and a floating-button
 * menu for starting chats or finding friends. Each load asks ChatService to fetch dialogs, then
 * reads the cached list from DialogsManager on a background thread, fills in private-chat names
 * from WG profiles, and posts the result back to the list adapter. Search swaps a second adapter
 * into the same ListView, and resetting the search swaps the main adapter back. The
 * floating-button menu is a toggle: opening animates the menu in, and the end of the closing
 * animation hides it and launches whatever action the tapped button recorded in mClickType.
 */
package com.nordatec.dialogs;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.nordatec.IBackListener;
import com.nordatec.IFabConfigurator;
import com.nordatec.IFabListener;
import com.nordatec.R;
import com.nordatec.SelectFriendsActivity;
import com.nordatec.chat.ClanChatManager;
import com.nordatec.chat.GroupChatActivity;
import com.nordatec.chat.PrivateChatActivity;
import com.nordatec.common.AnimatedSearchFragment;
import com.nordatec.friends.FindFriendsActivity;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.CachedDialog;
import com.nordatec.greendao.model.WGProfile;
import com.nordatec.helper.ContextHolder;
import com.nordatec.quickblox.ChatService;
import com.nordatec.quickblox.QBUserManager;
import com.nordatec.utils.AnimatorUtils;
import com.nordatec.utils.CrashlyticsUtils;
import com.nordatec.utils.ErrorHandler;
import com.nordatec.utils.StringUtils;
import com.nordatec.utils.UiUtils;
import com.nordatec.utils.ViewUtils;
import com.nordatec.wg.RequestManager;
import com.nordatec.wg.WGProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogsFragment extends AnimatedSearchFragment implements IFabConfigurator, IFabListener, IBackListener {

    /**
     * Action the dialogs receiver listens for; a local broadcast with it makes the fragment
     * refetch dialogs without the progress spinner.
     */
    public static final String ACTION_UPDATE_DIALOGS = "update_dialogs";
    /**
     * Menu choices stored in mClickType until the close animation ends; 0 means no pending action,
     * as with closing via the overlay or the back key.
     */
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_FRIEND = 2;

    private SwipeRefreshLayout mRefreshLayout;

    private View mOverlay;
    private TextView mLabel;
    private ListView mList;
    private DialogsAdapter mDialogsAdapter;
    private DialogsAdapter mSearchAdapter;

    private View mNewChatFab, mNewGroupFab, mAddFriendFab;
    private View mNewChatTitle, mNewGroupTitle, mAddFriendTitle;
    private FloatingActionButton mFabView;

    /**
     * Set by a menu button just before the menu closes, read and reset to 0 when the close
     * animation ends.
     */
    private int mClickType;

    /**
     * Replaced wholesale by the background thread in processDialogs; onDoSearch filters whatever
     * list is current.
     */
    private List<CachedDialog> mDialogs = new ArrayList<>();
    /**
     * True while the floating-button menu is open; every onFabClick flips it.
     */
    private boolean mIsDialogOpened = false;

    public static DialogsFragment newInstance(Bundle arguments) {
        DialogsFragment fragment = new DialogsFragment();
        // A null argument becomes an empty Bundle, so getArguments() is never null for fragments
        // made here.
        fragment.setArguments(arguments == null ? new Bundle() : arguments);
        return fragment;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_chats;
    }

    @Override
    public int getTitle() {
        return R.string.dialogs_title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added to the filter from GreenDaoHelper; this receiver only redraws existing rows and
        // does not refetch.
        IntentFilter notificationsIntentFilter = GreenDaoHelper.getNotificationsIntentFilter();
        notificationsIntentFilter.addAction("UPDATE_USER_STATES");
        // Registered in onResume and removed in onPause, so user-state redraws happen only while
        // the fragment is visible.
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).registerReceiver(updateStatesReceiver, notificationsIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).unregisterReceiver(updateStatesReceiver);
        // Closes an open menu when the screen is left; unless a button set mClickType, the close
        // animation launches nothing.
        if(mIsDialogOpened) {
            onFabClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter notificationsIntentFilter = new IntentFilter(ACTION_UPDATE_DIALOGS);
        // Registered here and removed in onDestroy, unlike the state receiver, so dialog updates
        // are handled for the whole fragment lifetime, including while paused.
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).registerReceiver(updateDialogsReceiver, notificationsIntentFilter);
    }

    private final BroadcastReceiver updateStatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDialogsAdapter != null) {
                mDialogsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(ContextHolder.getContext()).unregisterReceiver(updateDialogsReceiver);
    }

    private final BroadcastReceiver updateDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A matching action refetches from the server without a spinner; any other action only
            // reprocesses the cached dialogs.
            if("update_dialogs".equals(action)) {
                updateDialogs(false);
            } else {
                processDialogs();
            }
        }
    };

    @Override
    protected void onDoSearch(String searchParam) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // hide label when do search
            mLabel.setVisibility(View.INVISIBLE);
            // Matching is a case-insensitive substring test, so "ann" matches a dialog named
            // "Joanna"; dialogs with an empty name never match.
            searchParam = searchParam.toLowerCase();
            List<CachedDialog> resultDialogs = new ArrayList<>();
            for (CachedDialog dialog : mDialogs) {
                String name = dialog.getName();
                if (!StringUtils.isEmpty(name) && name.toLowerCase().contains(searchParam)) {
                    resultDialogs.add(dialog);
                }
            }
            // The search adapter is made once and then reused with new items on later searches.
            if(mSearchAdapter == null) {
                mSearchAdapter = new DialogsAdapter(activity, resultDialogs);
            } else {
                mSearchAdapter.setItems(resultDialogs);
            }
            mList.setAdapter(mSearchAdapter);
            // show result as base method do
            processResult(resultDialogs, searchParam);
        }
    }

    @Override
    protected void resetSearch() {
        super.resetSearch();
        // Puts the full list back, because onDoSearch left the search adapter attached.
        mList.setAdapter(mDialogsAdapter);
        // show label if dialogs list is empty, because of search
        showLabelIfEmptyList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        Activity ctx = getActivity();
        // Without a view or activity there is nothing to bind, so no views, adapters or first load
        // are set up.
        if(view == null || ctx == null) {
            return;
        }
        initViews(view);
        mRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.refresh));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes false because the refresh layout already shows its own
                // indicator.
                updateDialogs(false);
            }
        });

        mList = (ListView) view.findViewById(R.id.dialogsList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on each row view's tag holding its CachedDialog; a row without one is
                // ignored.
                Object tag = view.getTag();
                FragmentActivity activity = getActivity();
                if(activity!=null && tag instanceof CachedDialog) {
                    SelectDialogHelper.openDialog(activity, (CachedDialog)tag);
                }
            }
        });
        // Starts empty so the list has an adapter before the first load finishes; showResult later
        // fills it.
        mDialogsAdapter = new DialogsAdapter(ctx, Collections.<CachedDialog>emptyList());
        mList.setAdapter(mDialogsAdapter);
        ViewUtils.setTextView(view, R.id.search_title, getString(R.string.search_dialog));
        // Only this first load shows the progress spinner.
        updateDialogs();
    }

    private void updateDialogs() {
        updateDialogs(true);
    }

    private void updateDialogs(boolean showProgress) {
        // Initialised again before every fetch, including refreshes and broadcast-triggered ones.
        ClanChatManager.get().init();

        if(showProgress) {
            showProgress();
        }
        ChatService.getInstance().getDialogs(new QBEntityCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> qbDialogs, Bundle bundle) {
                processDialogs();
            }

            @Override
            public void onError(QBResponseException e) {
                int resId = ErrorHandler.getStringResIdByQBMessage(e.getMessage());
                // 0 means ErrorHandler has no string for this message, so the generic error text
                // is shown.
                if(resId == 0) {
                    mLabel.setText(R.string.general_error_msg);
                } else {
                    mLabel.setText(resId);
                }
                mLabel.setVisibility(View.VISIBLE);
                hideProgress();
                // Stops the pull-to-refresh indicator too, since an error can end a refresh
                // started by a swipe.
                mRefreshLayout.setRefreshing(false);
                CrashlyticsUtils.logException(e);
            }
        });
    }

    private void processDialogs() {
        // Created on the calling thread, so the result posted below runs on that thread's looper
        // rather than the worker thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cached dialogs and profile lookups are read off the calling thread; the
                // field is replaced before the UI step reads it.
                mDialogs = DialogsManager.get().getDialogs();
                WGProfileManager wgUserManager = WGProfileManager.get();
                // set dialog name if private chat
                for (CachedDialog dialog : mDialogs) {
                    // An empty room JID marks a private dialog, whose name comes from the
                    // opponent's WG nickname.
                    if (StringUtils.isEmpty(dialog.getRoomJid())) {
                        Integer opponentId = ChatService.getOpponentIDForPrivateDialog(dialog);
                        Long wgUserID = QBUserManager.get().getWGUserID(opponentId);
                        // With no known WG id for the opponent, a QB profile update is requested
                        // and the dialog keeps its current name for now.
                        if (wgUserID == null) {
                            RequestManager.get().updateQBProfile(opponentId);
                            continue;
                        }
                        WGProfile opponent = wgUserManager.getProfile(wgUserID);
                        // A missing profile is requested asynchronously; the name is set only when
                        // the profile is already cached.
                        if (opponent == null) {
                            RequestManager.get().updateProfilesAsync(wgUserID);
                        }
                        if (opponent != null) {
                            dialog.setName(opponent.getNickname());
                        }
                    }
                }
                // UI work runs back on the handler's thread: hide the spinner, show the list and
                // stop any refresh indicator.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showResult(mDialogs);
                        mRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }).start();
    }

    private void initViews(View view) {
        mOverlay = view.findViewById(R.id.overlay);

        mNewChatTitle = view.findViewById(R.id.new_chat);
        mNewChatFab = view.findViewById(R.id.fab_new_chat);

        mNewGroupTitle = view.findViewById(R.id.new_group_chat);
        mNewGroupFab = view.findViewById(R.id.fab_new_group);

        mAddFriendTitle = view.findViewById(R.id.add_friend);
        mAddFriendFab = view.findViewById(R.id.fab_add_friend);

        mLabel = (TextView) view.findViewById(R.id.section_label);

        // New chat and new group share this listener, so both open friend selection; the number of
        // friends picked decides private or group chat.
        View.OnClickListener onGroupOrChatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickType = TYPE_GROUP;
                onFabClick();
            }
        };

        // These listeners only record the choice and close the menu; the activity starts when the
        // close animation ends.
        mNewChatFab.setOnClickListener(onGroupOrChatClickListener);
        mNewGroupFab.setOnClickListener(onGroupOrChatClickListener);

        mAddFriendFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickType = TYPE_FRIEND;
                onFabClick();
            }
        });

        // Tapping the overlay closes the menu with mClickType left at 0, so nothing is launched.
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
    }

    private void startFindFriendActivity() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            Intent addFriend = new Intent(activity, FindFriendsActivity.class);
            startActivity(addFriend);
        }
    }

    private void startSelectFriendActivity() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            Intent selectFriends = new Intent(activity, SelectFriendsActivity.class);
            // Request code 1 is the one onActivityResult checks for the selected friends.
            startActivityForResult(selectFriends, 1, new Bundle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        if(activity != null) {
            if (requestCode == 1 &&
                    resultCode == Activity.RESULT_OK) {
                // The selection activity returns QB user ids under "FRIENDS".
                final ArrayList<Integer> result =
                        data.getIntegerArrayListExtra("FRIENDS");
                if (result != null) {
                    // Exactly one friend opens a private chat; any other size, including zero,
                    // goes to the group chat activity with the whole list.
                    if (result.size() == 1) {
                        Intent privateChatActivity = new Intent(activity, PrivateChatActivity.class);
                        final Integer friendQbId = result.get(0);
                        // The private chat activity takes the WG user id mapped from the selected
                        // QB id, not the QB id itself.
                        Long friendId = QBUserManager.get().getWGUserID(friendQbId);
                        privateChatActivity.putExtra("detail:id", friendId);
                        startActivity(privateChatActivity);
                    } else {
                        Intent initGroupChats = new Intent(activity, GroupChatActivity.class);
                        initGroupChats.putIntegerArrayListExtra("FRIENDS", result);
                        startActivity(initGroupChats);
                    }
                }
            }
        }
    }

    private void showResult(List<CachedDialog> result) {
        View v = getView();
        FragmentActivity activity = getActivity();
        if(v == null || activity == null) {
            return;
        }
        // Null and empty results both leave the adapter with an empty list, so the empty label
        // appears.
        if (result == null || result.isEmpty()) {
            // empty dialogs list
            mDialogsAdapter.setItems(Collections.<CachedDialog>emptyList());
        } else {
            mDialogsAdapter.setItems(result);
        }
        showLabelIfEmptyList();
    }

    private void showLabelIfEmptyList() {
        // Visibility follows the main adapter's count, even if the search adapter is the one
        // attached.
        mLabel.setText(R.string.dialogs_empty);
        mLabel.setVisibility(mDialogsAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void configure(FloatingActionButton view) {
        // The fragment keeps this button; onFabClick does nothing until configure has stored it.
        if(view != null) {
            mFabView = view;
            view.setImageResource(R.drawable.ic_plus);
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            Context context = view.getContext();
            if (params instanceof CoordinatorLayout.LayoutParams && context != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) params;
                // Pins the shared button to the bottom-end corner and clears any anchor another
                // screen set, so it does not follow an anchored view.
                layoutParams.gravity = Gravity.BOTTOM | GravityCompat.END;
                // Margins are set explicitly only below Lollipop; newer versions keep the margins
                // already in the layout params.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    int margin = context.getResources().getDimensionPixelSize(R.dimen.fab_margin_main);
                    layoutParams.rightMargin = margin;
                    layoutParams.bottomMargin = margin;
                }
                layoutParams.anchorGravity = Gravity.NO_GRAVITY;
                layoutParams.setAnchorId(View.NO_ID);
            }
            // Needed so the changed layout params take effect on the button.
            view.requestLayout();
        }
    }

    private void setVisibilityFabMenu(int state) {
        mNewChatTitle.setVisibility(state);
        mNewChatFab.setVisibility(state);
        mNewGroupTitle.setVisibility(state);
        mNewGroupFab.setVisibility(state);
        mAddFriendTitle.setVisibility(state);
        mAddFriendFab.setVisibility(state);
        mOverlay.setVisibility(state);
        // The menu buttons take taps only while visible, so hidden buttons cannot trigger a chat
        // action.
        mNewGroupFab.setClickable(state == View.VISIBLE);
        mNewChatFab.setClickable(state == View.VISIBLE);
        mAddFriendFab.setClickable(state == View.VISIBLE);
    }

    @Override
    public void onFabClick() {
        // Toggles the menu; opening rotates the button 0 to 45 degrees and shrinks it to 0.7, and
        // closing plays the reverse.
        if(mFabView != null) {
            final View fabView = mFabView;
            // The keyboard is hidden so it does not cover the menu or the overlay.
            UiUtils.hideKeyboard(getActivity());
            mIsDialogOpened = !mIsDialogOpened;
            FragmentActivity activity = getActivity();
            int duration = activity.getResources().getInteger(R.integer.fab_dialog_animation_duration);

            if (mIsDialogOpened) {
                // Views are made visible before their show animations start so the animations are
                // seen.
                setVisibilityFabMenu(View.VISIBLE);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        AnimatorUtils.getRotationAnimator(fabView, 0f, 45f, duration),
                        AnimatorUtils.getScaleAnimator(fabView, 1.0f, 0.7f, duration));
                animatorSet.start();

                mOverlay.animate().alpha(1.0f).start();
                mNewChatFab.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.chat_fab_show));
                mNewChatTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.chat_title_show));

                mNewGroupFab.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.group_chat_fab_show));
                mNewGroupTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.group_chat_title_show));

                mAddFriendTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.add_friend_title_show));
                mAddFriendFab.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.add_friend_fab_show));

            } else {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        AnimatorUtils.getRotationAnimator(fabView, 45f, 0f, duration),
                        AnimatorUtils.getScaleAnimator(fabView, 0.7f, 1.0f, duration));
                animatorSet.start();

                // The menu views stay visible during the hide animations; only the listener on the
                // add-friend animation hides them at the end.
                mOverlay.animate().alpha(0.0f).start();
                mNewChatFab.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.chat_fab_hide));
                mNewChatTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.chat_title_hide));

                mNewGroupFab.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.group_chat_fab_hide));
                mNewGroupTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.group_chat_title_hide));

                Animation fabHideAnimation = AnimationUtils.loadAnimation(activity, R.anim.add_friend_fab_hide);
                // Only this animation carries the listener, so the menu is hidden and any chosen
                // action runs once, when it ends.
                fabHideAnimation.setAnimationListener(mOnFabCloseAnimationListener);
                mAddFriendFab.startAnimation(fabHideAnimation);
                mAddFriendTitle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.add_friend_title_hide));
            }
        }
    }

    private final Animation.AnimationListener mOnFabCloseAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // no op
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides all menu views and the overlay and makes the buttons unclickable before any
            // activity starts.
            setVisibilityFabMenu(View.GONE);
            if(mClickType == TYPE_GROUP) {
                startSelectFriendActivity();
            } else if(mClickType == TYPE_FRIEND) {
                startFindFriendActivity();
            }
            // Reset so a later close, such as from onPause or the back key, does not relaunch the
            // same activity.
            mClickType = 0;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // no op
        }
    };

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press was spent closing the open menu; otherwise the
        // caller handles it as usual.
        boolean result = false;
        // close the fab menu instead of leaving the screen
        if(mIsDialogOpened) {
            onFabClick();
            result = true;
        }
        return result;
    }
}
