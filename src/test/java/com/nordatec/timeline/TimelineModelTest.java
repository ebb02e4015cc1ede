/*
 * Checks how stream items become Timeline rows and how saved streams form the timeline. item
 * parses a StreamDetails with Gson and must call update before reading the timeline item; stored
 * builds a row with a given timestamp and its own link.
 */
package com.nordatec.timeline;

import com.google.gson.Gson;
import com.nordatec.AppTest;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.timeline.model.StreamDetails;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class TimelineModelTest extends AppTest {

    private static Timeline item(String json) {
        StreamDetails details = new Gson().fromJson(json, StreamDetails.class);
        details.update();
        return details.getTimelineItem();
    }

    private static Timeline stored(long timestamp) {
        return new Timeline(null, timestamp, "1", "Feed", null, "https://example.invalid/" + timestamp, "Title", null, null);
    }

    @Test
    public void itemDateIsReadInSecondsOrMillisAndImagesGetAScheme() {
        Timeline seconds = item("{\"timestamp\":1500033600,\"content\":{\"title\":\"A <b>b</b>\","
                + "\"media\":{\"photos\":[{\"url\":\"//example.invalid/p.jpg\"}]}}}");
        // 1500033600 seconds and 1500033600000 milliseconds give the same date, so both units are
        // read.
        assertEquals("14 Jul 2017", seconds.getFormattedDate());
        assertEquals("14 Jul 2017", item("{\"timestamp\":1500033600000,\"content\":{\"title\":\"B\"}}").getFormattedDate());
        // A protocol-relative image URL gets an http: scheme, and HTML tags are stripped from the
        // title.
        assertEquals("http://example.invalid/p.jpg", seconds.getThumbnail());
        assertEquals("A b", seconds.getTitle());
    }

    @Test
    public void savedStreamsReplaceTheTimelineNewestFirst() {
        TimelineManager manager = TimelineManager.get();
        manager.saveStreams(Collections.singletonMap("old", Arrays.asList(stored(5))));
        Map<String, List<Timeline>> streams = new LinkedHashMap<>();
        streams.put("a", Arrays.asList(stored(1), null, stored(3)));
        streams.put("b", Arrays.asList(stored(2)));
        // Saving replaces the earlier stream, skips the null entry and merges both streams by
        // descending timestamp: 3, 2, 1.
        manager.saveStreams(streams);
        List<Long> order = new ArrayList<>();
        for (Timeline timeline : manager.getTimeline()) {
            order.add(timeline.getTimestamp());
        }
        assertEquals(Arrays.asList(3L, 2L, 1L), order);
    }
}
