/*
 * Exposes getTimelineItem, which returns null for every instance.
 */
package com.nordatec.model;

import com.nordatec.greendao.model.Timeline;

public class Wargag {
    public Timeline getTimelineItem() {
        return null;
    }
}
