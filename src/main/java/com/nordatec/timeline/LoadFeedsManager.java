/*
 * Loads several news streams in parallel and saves them together. loadFeeds starts a coordinator
 * thread that launches one loadStream thread per id, each completing its own SettableFuture. The
 * coordinator waits on the futures in the given order and collects the successful lists by id. It
 * then reports the first failure through ErrorHandler and passes whatever loaded to
 * TimelineManager.saveStreams.
 */
package com.nordatec.timeline;

import android.os.Handler;
import android.util.Log;

import com.google.common.util.concurrent.SettableFuture;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.retrofit.IMeopleApi;
import com.nordatec.timeline.model.StreamDetails;
import com.nordatec.timeline.model.StreamerResponse;
import com.nordatec.utils.ErrorHandler;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Helper class for loading news from server and storing to database
 */
public class LoadFeedsManager {

    public static final String TAG = "LoadFeedsManager";
    private static LoadFeedsManager instanse = new LoadFeedsManager();

    public static synchronized LoadFeedsManager get(){
        if(instanse == null){
            instanse = new LoadFeedsManager();
        }
        return instanse;
    }


    public void loadFeeds(String[] selectedStreams) {
        Log.d(TAG, "loadFeeds for: " + Arrays.toString(selectedStreams));

        // Created on the calling thread, so loadFeeds must be called on a thread with a Looper,
        // usually the main thread; the handler is passed to ErrorHandler.
        Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // start task for load stream
                Map<String, SettableFuture<List<Timeline>>> futures = new LinkedHashMap<>();
                for (String id : selectedStreams ) {
                    SettableFuture<List<Timeline>> loader = SettableFuture.create();
                    futures.put(id, loader);

                    loadStream(loader, id );
                }

                // wait for results of load streams
                Map<String, List<Timeline>> result = new HashMap<String, List<Timeline>>();
                Exception exception = null;
                for (Map.Entry<String, SettableFuture<List<Timeline>>> future : futures.entrySet()) {
                    try {
                        // Blocks until that stream's thread sets a value or an exception; failures
                        // arrive wrapped, so the original error is the cause.
                        List<Timeline> timelines = future.getValue().get();
                        result.put(future.getKey(), timelines);

                    } catch (Exception e) {
                        // Only the first failure is kept; later failed streams are simply left out
                        // of the result.
                        if(exception == null){
                            exception = e;
                            // A host that cannot be resolved points to no network, so the loop
                            // stops waiting, and streams not yet collected are dropped even if
                            // they succeed.
                            if(e.getCause() instanceof UnknownHostException){
                                break;
                            }
                        }
                    }
                }
                if( exception != null ){
                    ErrorHandler.processError(exception, handler);
                }

                // save items to DB
                TimelineManager.get().saveStreams(result);
            }
        }).start();
    }



    private void loadStream(final SettableFuture<List<Timeline>> loader, final String id ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IMeopleApi iMeopleApi = IMeopleApi.Factory.create();

                Call<StreamerResponse> call = iMeopleApi.loadTimeline(id);
                try {
                    // execute blocks this worker thread; body is null for an unsuccessful
                    // response, and the resulting exception reaches the future like any other
                    // failure.
                    StreamerResponse streamerResponse = call.execute().body();

                    List<StreamDetails> result = streamerResponse.getData().getItems();

                    final List<Timeline> parsed = new ArrayList<Timeline>();
                    for (StreamDetails item : result) {
                        item.update();
                        parsed.add(item.getTimelineItem());
                    }
                    loader.set(parsed);

                } catch (Exception e) {
                    e.printStackTrace();
                    loader.setException(e);
                }
            }
        }).start();
    }


}
