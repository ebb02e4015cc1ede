/*
 * Tests the timeline tab on the main screen: how rows from several news feeds are merged, shown,
 * opened and shared, how the feed filter picks and keeps feeds, and what happens when a feed or
 * the network fails. rows waits for the list to hold an exact number of items with its progress
 * view hidden, and sources reduces the list to the sorted set of feed ids taken from the end of
 * each source. DiscussTest reuses rows to reach the loaded list.
 */
package com.nordatec.timeline;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.AppTest;
import com.nordatec.MainActivity;
import com.nordatec.R;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.helper.TimeFormatter;
import com.nordatec.helper.PrefHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimelineFragmentTest extends AppTest {

    /**
     * Passes only when the adapter exists, holds exactly count items and the progress view is
     * gone, so a count of 0 does not pass while progress still shows.
     */
    static ListView rows(MainActivity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.timelineList);
        // The progress view sits in the list's grandparent, not in the list's own parent.
        final View progress = ((View) list.getParent().getParent()).findViewById(R.id.progress);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count && progress.getVisibility() == View.GONE;
            }
        });
        return list;
    }

    private static String sources(ListView list) {
        Set<String> feeds = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String source = ((Timeline) list.getAdapter().getItem(i)).getSource();
            // Keeps the last four characters of each source, so items of one feed collapse into
            // one id and the TreeSet sorts them.
            feeds.add(source.substring(source.length() - 4));
        }
        return feeds.toString();
    }

    @Test
    public void showsTheRegionFeedsNewestFirst() throws Exception {
        MainActivity activity = launchSignedIn();
        // Six feeds with three items each give the 18 rows.
        ListView list = rows(activity, 18);
        assertEquals("[4127, 4128, 4129, 4130, 4131, 4143]", sources(list));
        // Each item's timestamp is at least the next one's, so the newest comes first across all
        // feeds.
        for (int i = 1; i < 18; i++) {
            assertTrue(((Timeline) list.getAdapter().getItem(i - 1)).getTimestamp() >= ((Timeline) list.getAdapter().getItem(i)).getTimestamp());
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Update notes for feed 4143", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("What changed in the latest update, as told on feed 4143.", ((TextView) first.findViewById(R.id.desc)).getText().toString());
        assertEquals("News Portal 4143", ((TextView) first.findViewById(R.id.source)).getText().toString());
        assertEquals(TimeFormatter.getFeedItemDate(1700000000000L), ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.thumbnailPlay).getVisibility());
        // Row 12 is a video: it gets the play overlay and an icon left of its source.
        View video = list.getAdapter().getView(12, null, list);
        assertEquals("Tank guide video 4143", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.thumbnailPlay).getVisibility());
        assertNotNull(((TextView) video.findViewById(R.id.source)).getCompoundDrawables()[0]);

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.invalid/news/4143/1", open.getDataString());
        first.findViewById(R.id.share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.invalid/news/4143/1",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // After scrolling to row 10, the scroll listener is called through reflection with the
        // idle state, and the up button must then show.
        list.setSelection(10);
        idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.up_button).getVisibility());

        // Saving empty streams empties the list; the refresh listener, invoked through reflection,
        // must reload all 18 rows and end the refreshing state.
        TimelineManager.get().saveStreams(Collections.<String, List<Timeline>>emptyMap());
        rows(activity, 0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        rows(activity, 18);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void filterLoadsTheCheckedFeedsAndKeepsThem() throws Exception {
        MainActivity activity = launchSignedIn();
        rows(activity, 18);
        assertEquals("All feeds", activity.getSupportActionBar().getSubtitle());
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        ViewGroup filter = (ViewGroup) activity.findViewById(R.id.filter);
        // The filter holds six children; children 1 to 5 are feed checkboxes, the first of them
        // labelled Game news.
        assertEquals(6, filter.getChildCount());
        assertEquals("Game news", ((CheckBox) filter.getChildAt(1)).getText().toString());
        filter.getChildAt(2).performClick();
        filter.getChildAt(5).performClick();
        fab.performClick();
        // Unchecking two of five leaves three, and with feed 4143, which is shown whatever the
        // filter, 4 feeds give 12 rows.
        assertEquals("3 of 5 feeds", activity.getSupportActionBar().getSubtitle());
        assertEquals("[4127, 4129, 4130, 4143]", sources(rows(activity, 12)));
        // The choice is stored under TIME_LINE_FILTER, including 4143.
        assertEquals(new HashSet<>(Arrays.asList("4143", "4127", "4129", "4130")), PrefHelper.getStringSet("TIME_LINE_FILTER"));

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        // After leaving the tab and coming back, the subtitle, rows and checkbox states are all
        // restored.
        assertEquals("3 of 5 feeds", activity.getSupportActionBar().getSubtitle());
        assertEquals("[4127, 4129, 4130, 4143]", sources(rows(activity, 12)));
        filter = (ViewGroup) activity.findViewById(R.id.filter);
        assertTrue(!((CheckBox) filter.getChildAt(2)).isChecked() && ((CheckBox) filter.getChildAt(3)).isChecked());
        fab.performClick();
        for (int i : new int[]{1, 3, 4}) {
            filter.getChildAt(i).performClick();
        }
        fab.performClick();
        // Unchecking the last three checked feeds leaves only 4143, three rows, and its own
        // subtitle.
        assertEquals("Main news only", activity.getSupportActionBar().getSubtitle());
        assertEquals("[4143]", sources(rows(activity, 3)));
    }

    @Test
    public void aFailedFeedLeavesTheOthersShown() throws Exception {
        // "0" is no feed of the stream server, which answers it with an error.
        PrefHelper.put("TIME_LINE_FILTER", new HashSet<>(Arrays.asList("0", "4127")));
        MainActivity activity = start(MainActivity.class, new Intent());
        assertEquals("[4127, 4143]", sources(rows(activity, 6)));
    }

    @Test
    public void anUnknownHostShowsTheNetworkToast() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        // Every connection is routed to an unresolvable proxy host, so requests fail with an
        // unknown host.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.invalid", 80)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            start(MainActivity.class, new Intent());
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getLatestToast() != null;
                }
            });
        } finally {
            // The system selector is restored even if the wait fails, so later tests in the same
            // JVM connect normally.
            ProxySelector.setDefault(system);
        }
        // The toast must carry the no-network text rather than another error.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }
}
