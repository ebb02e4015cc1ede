/*
 * Callback the timeline adapter invokes when a row's discuss button is tapped.
 */
package com.nordatec.timeline;

import com.nordatec.greendao.model.Timeline;

public interface IDiscussListener {
    void startDiscuss(Timeline item);
}
