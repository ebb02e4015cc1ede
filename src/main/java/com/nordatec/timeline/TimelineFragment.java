/*
 * Shows the stored timeline in a pull-to-refresh list and lets the user choose which feeds to load
 * from a filter panel that the floating action button opens and closes. When the activity is
 * created, the fragment builds the selected feed set from saved preferences, fills the list from
 * TimelineManager, and asks LoadFeedsManager to load the selected feeds. It also registers a local
 * receiver for "TIMELINE_UPDATED" that puts fresh rows into the adapter and stops both progress
 * indicators. Closing the panel by the button, Back or an upward drag reloads feeds, saves the
 * selection and writes a selected-of-total subtitle. List scroll state drives the up button and
 * pauses image loading.
 */
package com.nordatec.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordatec.IBackListener;
import com.nordatec.IFabConfigurator;
import com.nordatec.IFabListener;
import com.nordatec.ITitle;
import com.nordatec.PreLoginActivity;
import com.nordatec.R;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.common.XFragment;
import com.nordatec.dialogs.SelectDialogActivity;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.helper.PrefHelper;
import com.nordatec.utils.IntentUtils;
import com.nordatec.wg.WGUserSession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimelineFragment extends XFragment implements IFabConfigurator, IFabListener, IBackListener {

    private static final String TAG = "TimelineFragment";
    /**
     * Clears the progress overlay and the swipe spinner, then reads the whole timeline from the
     * database again. It creates an adapter if the list has none yet; otherwise it replaces the
     * items of the existing TimelineAdapter. The view null check skips all UI work once the view
     * is gone.
     */
    @NonNull
    private final BroadcastReceiver mUpdateTimelineReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            hideProgress();

            View view = getView();
            if (view != null) {
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
                refreshLayout.setRefreshing(false);

                ListView lv = (ListView) view.findViewById(R.id.timelineList);
                List<Timeline> streams = TimelineManager.get().getTimeline();

                ListAdapter adapter = lv.getAdapter();
                if (adapter == null) {
                    adapter = createTimelineAdapter(ctx, streams);
                    lv.setAdapter(adapter);
                } else {
                    ((TimelineAdapter) adapter).setItems(streams);
                }
            }
        }
    };
    /**
     * Preference key under which the selected feed id set is saved and read back.
     */
    private static final String TIME_LINE_FILTER = "TIME_LINE_FILTER";
    /**
     * Parallel to mFilterKeys: the title at index i labels the checkbox for key i, so the
     * timeline_filter array needs at least as many entries as there are selectable keys.
     */
    private String[] mFilterTitles;
    private String[] mFilterKeys;
    /**
     * Selected feed ids that are passed to the loader; the base id is always added and has no
     * checkbox of its own.
     */
    private Set<String> mFilterIds;
    private boolean mIsFilterOpen = false;
    /**
     * Set by configure and cleared in onDestroyView; while it is null, processFabClick only flips
     * mIsFilterOpen.
     */
    private FloatingActionButton mFabView;
    private ViewGroup mFilterLayout;
    private View mFilterOverlay;
    private ImageView mUpButton;
    private ListView mListView;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_timeline;
    }

    @Override
    public int getTitle() {
        return R.string.timeline_title;
    }

    public static TimelineFragment newInstance() {
        TimelineFragment fragment = new TimelineFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keys must be loaded before initFilterIds, because its default case copies every key into
        // the selection.
        setHasOptionsMenu(false);

        View view = getView();
        Activity ctx = getActivity();
        if (view != null && ctx != null) {
            mFilterTitles = ctx.getResources().getStringArray(R.array.timeline_filter);
            mFilterKeys = FeedsFactory.getSelectable();

            initFilterIds();

            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Skips the progress overlay because the swipe spinner is already
                            // showing; the receiver stops it when the update arrives.
                            loadFeeds(false);
                        }
                    }
            );

            mUpButton = (ImageView) view.findViewById(R.id.up_button);
            // Starts hidden; the scroll listener shows it once the list is scrolled far enough
            // down.
            mUpButton.setVisibility(View.GONE);
            mUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUpClick();
                }
            });

            mListView = (ListView) view.findViewById(R.id.timelineList);

            // Shows what is already stored right away, before the fresh load finishes.
            List<Timeline> streams = TimelineManager.get().getTimeline();

            final TimelineAdapter adapter = createTimelineAdapter(ctx, streams);
            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Timeline item = (Timeline) adapter.getItem(position);
                    IntentUtils.openUrl(view.getContext(), item.getContentUrl(), R.string.open_title);
                }
            });
            mListView.setOnScrollListener(mScrollListener);

            // Registered before loadFeeds is called, so the update broadcast that follows this
            // load request can reach the fragment.
            LocalBroadcastManager.getInstance(ctx)
                    .registerReceiver(mUpdateTimelineReciever, new IntentFilter("TIMELINE_UPDATED"));
            loadFeeds();

            // init filter
            mFilterLayout = (ViewGroup) view.findViewById(R.id.filter);
            mFilterOverlay = view.findViewById(R.id.overlay);
            initFilterView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsImpl.get().logTimeline();
    }

    /**
     * Used by the initial load and by closing the filter panel; both show the progress overlay.
     */
    private void loadFeeds() {
        loadFeeds(true);
    }

    /**
     * Sends every selected id, including the base id; the progress shown here is hidden again by
     * the update receiver.
     */
    private void loadFeeds(boolean showProgress) {
        LoadFeedsManager.get().loadFeeds(getSelectedStreams());

        if (showProgress) {
            showProgress();
        }
    }

    @NonNull
    private TimelineAdapter createTimelineAdapter(Context ctx, List<Timeline> streams) {
        return new TimelineAdapter(ctx, streams,
                new IDiscussListener() {
                    @Override
                    public void startDiscuss(Timeline message) {
                        if (WGUserSession.isValidUser()) {
                            startDiscussion(message);
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.not_available_for_guest)
                                    .setPositiveButton(R.string.login_title, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            FragmentActivity activity = getActivity();
                                            Intent intent = new Intent(activity, PreLoginActivity.class);
                                            ActivityCompat.startActivity(activity, intent, null);
                                        }
                                    })
                                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
    }

    /**
     * Passes the item's content URL to SelectDialogActivity as the "msgToDiscuss" extra; does
     * nothing while the fragment is detached.
     */
    private void startDiscussion(Timeline message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getActivity(), SelectDialogActivity.class);
            intent.putExtra("msgToDiscuss", message.getContentUrl());
            startActivity(intent);
        }
    }

    /**
     * Always starts with the base id. A saved non-empty set is added to it; otherwise every
     * selectable key is added. For example, with no saved set and keys {a, b}, the selection is
     * {base, a, b}, and the subtitle later reads as all selected.
     */
    private void initFilterIds() {
        mFilterIds = new HashSet<>();
        mFilterIds.add(FeedsFactory.getBase());

        Set<String> filterIds = PrefHelper.getStringSet(TIME_LINE_FILTER);
        if (filterIds != null && filterIds.size() > 0) {
            mFilterIds.addAll(filterIds);
        } else {
            mFilterIds.addAll(Arrays.asList(mFilterKeys));
        }
    }

    /**
     * Drops the button reference, clears the activity subtitle set by this fragment and
     * unregisters the update receiver.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFabView = null;

        FragmentActivity activity = getActivity();
        if (activity instanceof ITitle) {
            ((ITitle) activity).setSubTitle("");
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mUpdateTimelineReciever);
    }

    /**
     * Gives the shared button the filter icon. Inside a CoordinatorLayout it re-anchors the button
     * to the bottom end of the toolbar: gravity 0 leaves placement to the anchor gravity, and
     * below Lollipop the right margin is zeroed. requestLayout applies the new parameters.
     */
    @Override
    public void configure(FloatingActionButton view) {
        mFabView = view;
        if (view != null) {
            view.setImageResource(R.drawable.ic_filter);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    layoutParams.rightMargin = 0;
                }
                layoutParams.anchorGravity = Gravity.END | Gravity.BOTTOM;
                layoutParams.setAnchorId(R.id.toolbar);
            }
            view.requestLayout();
        }
    }

    @Override
    public void onFabClick() {
        processFabClick(true);
    }

    /**
     * The flag is flipped first, so each branch handles the new state. Opening shows the panel and
     * overlay, attaches the drag listener and clears the subtitle. Closing loads feeds with the
     * current selection, saves it, hides and detaches the panel and recomputes the subtitle.
     * allowAnimation is false when a drag-up animation has already moved the panel out.
     */
    private void processFabClick(boolean allowAnimation) {
        mIsFilterOpen = !mIsFilterOpen;
        if (mFabView != null) {
            FragmentActivity activity = getActivity();
            if (mIsFilterOpen) {
                mFabView.setImageResource(R.drawable.ic_confirm_big);
                if (allowAnimation) {
                    mFilterLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_down));
                    mFilterOverlay.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_show));
                }
                mFilterLayout.setVisibility(View.VISIBLE);
                mFilterOverlay.setVisibility(View.VISIBLE);
                mFilterLayout.setOnTouchListener(mOnFilterTouchListener);
                setSubTitle(null);
            } else {
                mFabView.setImageResource(R.drawable.ic_filter);
                loadFeeds();
                PrefHelper.put(TIME_LINE_FILTER, mFilterIds);
                if (allowAnimation) {
                    mFilterLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_down));
                    mFilterOverlay.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_hide));
                }
                mFilterLayout.setVisibility(View.GONE);
                mFilterOverlay.setVisibility(View.GONE);
                mFilterLayout.setOnTouchListener(null);
                updateFilterTitle();
            }
            if (allowAnimation) {
                mFabView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fab_test));
            }
        }
    }

    /**
     * Checkbox changes only edit mFilterIds; nothing is loaded or saved until the panel is closed.
     */
    private void initFilterView() {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View.OnClickListener onFilterClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (((CheckBox) v).isChecked()) {
                    mFilterIds.add(tag);
                } else {
                    mFilterIds.remove(tag);
                }
            }
        };
        CheckBox checkBox;
        boolean checked;
        // Each checkbox is tagged with its key, and the shared click listener uses that tag to add
        // or remove the id.
        for (int i = 0; i < mFilterKeys.length; i++) {
            checkBox = (CheckBox) inflater.inflate(R.layout.item_filter, mFilterLayout, false);
            checkBox.setText(mFilterTitles[i]);
            checked = mFilterIds.contains(mFilterKeys[i]);
            checkBox.setChecked(checked);
            mFilterLayout.addView(checkBox, i + 1); // first item is base
            checkBox.setTag(mFilterKeys[i]);
            checkBox.setOnClickListener(onFilterClick);
        }
        updateFilterTitle();
    }

    private void setSubTitle(@StringRes int resId) {
        setSubTitle(getString(resId));
    }

    private void setSubTitle(String text) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ITitle) {
            ((ITitle) activity).setSubTitle(text);
        }
    }

    /**
     * Counts mFilterIds without the base id. For example, with 4 keys, {base, a, b} gives the
     * partial title with 2 of 4, {base} gives the nothing title, and {base} plus all 4 keys gives
     * the all title.
     */
    private void updateFilterTitle() {
        if (mFilterIds.size() - 1 == mFilterKeys.length) { // exclude base from filters count
            setSubTitle(R.string.filtered_items_title_all);
        } else if (mFilterIds.size() > 1) {
            setSubTitle(getString(R.string.filtered_items_title_part, mFilterIds.size() - 1, mFilterKeys.length));
        } else {
            setSubTitle(R.string.filtered_items_title_nothing);
        }
    }

    /**
     * Lets the user drag the open panel upward. Only negative offsets move its top margin, so
     * dragging down does not move it. On release, if the last move went up and the total distance
     * is over PIXEL_PER_AUTO_COMPLETE, the panel slides off and closes; otherwise it springs back.
     * For example, a press at Y 800 that moves to 680 and then 650 gives offsets -120 and -150, a
     * distance of 150, so doUp runs.
     */
    private final View.OnTouchListener mOnFilterTouchListener = new View.OnTouchListener() {

        // These offsets keep their values between gestures, and ACTION_DOWN resets only mDownY; a
        // tap with no movement has distance 0, so it always leads to doDown.
        private int mPrevOffset;
        private int mDownY;
        private int mCurrentOffset;
        private static final int DURATION = 300;
        private static final int PIXEL_PER_AUTO_COMPLETE = 100;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Raw screen Y is used because the panel itself moves; coordinates relative to the
            // view would shift as the margin changes.
            int Y = (int) event.getRawY();
            int dist;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = Y;
                    break;
                case MotionEvent.ACTION_UP:
                    dist = Math.abs(mDownY - Y);
                    Log.d(TAG, "onTouch: " + dist);
                    if (mCurrentOffset < mPrevOffset && dist > PIXEL_PER_AUTO_COMPLETE) { //moving to up
                        doUp();
                    } else {
                        doDown();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPrevOffset = mCurrentOffset;
                    mCurrentOffset = Y - mDownY;
                    if (mCurrentOffset < 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFilterLayout.getLayoutParams();
                        layoutParams.topMargin = mCurrentOffset;
                        mFilterLayout.setLayoutParams(layoutParams);
                        mFilterLayout.invalidate();
                    }
                    break;
            }
            // Consumes every event, so touches on the panel do not reach the views behind it.
            return true;
        }

        // Animates the current top margin back to 0 over DURATION.
        private void doDown() {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFilterLayout.getLayoutParams();
            FilterAnimationListener listener = new FilterAnimationListener(layoutParams);
            animate(listener, layoutParams.topMargin, 0);
        }

        // Animates the panel up by its full measured height. At the end it closes the filter
        // without a second animation, then resets the margin to 0 so the next open starts in
        // place.
        private void doUp() {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFilterLayout.getLayoutParams();
            FilterAnimationListener listener = new FilterAnimationListener(layoutParams) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    processFabClick(false);
                    mLayoutParams.topMargin = 0;
                    mFilterLayout.setLayoutParams(mLayoutParams);
                    mFilterLayout.requestLayout();
                }
            };
            animate(listener, layoutParams.topMargin, -mFilterLayout.getMeasuredHeight());
        }

        // The listener both applies each animated value and receives the end callback, so one
        // object drives the whole slide.
        private void animate(FilterAnimationListener listener, int... values) {
            ValueAnimator animator = new ValueAnimator();
            animator.setDuration(DURATION).setIntValues(values);
            animator.addUpdateListener(listener);
            animator.addListener(listener);
            animator.start();
        }
    };

    /**
     * Writes each animated int into the shared layout params as the top margin. On end it removes
     * all listeners from the animator; the doUp subclass calls super first.
     */
    private class FilterAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        final RelativeLayout.LayoutParams mLayoutParams;

        private FilterAnimationListener(RelativeLayout.LayoutParams layoutParams) {
            mLayoutParams = layoutParams;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mLayoutParams.topMargin = (int) animation.getAnimatedValue();
            mFilterLayout.setLayoutParams(mLayoutParams);
        }
    }

    /**
     * The array follows HashSet iteration order, not the order of the filter keys.
     */
    @NonNull
    private String[] getSelectedStreams() {
        return mFilterIds.toArray(new String[mFilterIds.size()]);
    }

    /**
     * While the panel is open, Back closes it the same way as the button, including reload and
     * save, and reports the event as handled; otherwise it returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean isProcessed = false;
        if (mIsFilterOpen) {
            onFabClick();
            isProcessed = true;
        }
        return isProcessed;
    }

    /**
     * The visibility check prevents restarting the slide-in while the button is already shown.
     */
    private void showUpButton() {
        if (mUpButton.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
            mUpButton.setVisibility(View.VISIBLE);
            mUpButton.startAnimation(animation);
        }
    }

    /**
     * The button is set to GONE only when the slide-out ends, so the animation stays visible.
     */
    private void hideUpButton() {
        if (mUpButton.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mUpButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mUpButton.startAnimation(animation);
        }
    }

    private void onUpClick() {
        mListView.smoothScrollToPositionFromTop(0, 0);
    }

    /**
     * Image loading is paused during flings and resumed for touch scrolling and idle. At idle, a
     * first visible position above 5 shows the up button, and any lower position hides it.
     */
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    ImageLoader.getInstance().resume();
                    if (absListView.getFirstVisiblePosition() > getPositionForUpButton()) {
                        showUpButton();
                    } else {
                        hideUpButton();
                    }
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    ImageLoader.getInstance().resume();
                    break;
                case SCROLL_STATE_FLING:
                    ImageLoader.getInstance().pause();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private static final int SCROLL_UP_VISIBLE_NEWS = 5;

    private int getPositionForUpButton() {
        return SCROLL_UP_VISIBLE_NEWS;
    }
}
