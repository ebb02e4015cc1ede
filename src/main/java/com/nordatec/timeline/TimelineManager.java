/*
 * Provides one shared access point to timeline rows stored through the greenDAO session that
 * AbstractDaoManager supplies. saveStreams replaces every stored row with the given per-feed lists
 * in a single transaction and then calls notifyUpdated. Its notify action, "TIMELINE_UPDATED", is
 * the same action string the fragment's receiver is registered for. getTimeline reads the stored
 * rows back, newest first.
 */
package com.nordatec.timeline;

import android.util.Log;

import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.greendao.model.TimelineDao;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimelineManager extends AbstractDaoManager {

    /**
     * Created eagerly; the synchronized get creates a new instance only if this field is null.
     */
    private static TimelineManager instanse = new TimelineManager();

    public static synchronized TimelineManager get() {
        if (instanse == null) {
            instanse = new TimelineManager();
        }
        return instanse;
    }

    /**
     * deleteAll runs first, so feeds left out of the map disappear from storage. Null entries are
     * logged and skipped, and insertOrReplace keeps a single row per key. notifyUpdated is called
     * inside the transaction runnable.
     */
    public void saveStreams(final Map<String, List<Timeline>> streams) {
        mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                TimelineDao timelineDao = mDaoSession.getTimelineDao();
                timelineDao.deleteAll();
                Set<String> keys = streams.keySet();
                for (String key : keys) {
                    List<Timeline> timelines = streams.get(key);
                    for (Timeline timeline : timelines) {
                        if (timeline == null) {
                            Log.e("EMPTY_ITEM", "empty");
                        } else {
                            timelineDao.insertOrReplace(timeline);
                        }
                    }
                }
                notifyUpdated();
            }
        });
    }

    @Override
    protected String getNotifyAction() {
        return "TIMELINE_UPDATED";
    }

    /**
     * Deletes rows whose Source equals feedId without detaching cached entities, then clears the
     * session cache so no removed objects are returned later.
     */
    private void clearTimeline(String feedId) {
        TimelineDao timelineDao = mDaoSession.getTimelineDao();
        DeleteQuery<Timeline> query = timelineDao.queryBuilder().where(TimelineDao.Properties.Source.eq(feedId)).buildDelete();
        query.executeDeleteWithoutDetachingEntities();
        mDaoSession.clear();
    }

    /**
     * Newest items come first by Timestamp. All items are loaded at once, so no cursor is left
     * open.
     */
    public List<Timeline> getTimeline() {
        TimelineDao timelineDao = mDaoSession.getTimelineDao();
        Query<Timeline> query =
                timelineDao.queryBuilder()
                        .orderDesc(TimelineDao.Properties.Timestamp)
                        .build();
        return query.list();
    }
}
