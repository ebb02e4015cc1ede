/*
 * Binds Timeline items into rows of the full timeline layout. Each row gets its text fields, a
 * source label with a video icon for video items, an optional thumbnail with a play overlay, and
 * share and discuss buttons. The buttons carry their data in view tags and share two listeners:
 * share sends the content URL, and discuss forwards the Timeline to the IDiscussListener given at
 * construction.
 */
package com.nordatec.timeline;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nordatec.R;
import com.nordatec.analytics.AnalyticsImpl;
import com.nordatec.common.AbstractListAdapter;
import com.nordatec.greendao.model.Timeline;
import com.nordatec.timeline.model.StreamDetails;
import com.nordatec.utils.IntentUtils;
import com.nordatec.utils.StringUtils;

import java.util.List;

/**
 * Adapter for timeline items.
 */
public class TimelineAdapter extends AbstractListAdapter<Timeline> {

    private IDiscussListener mDiscussListener;

    public TimelineAdapter(Context context, List<Timeline> objects, IDiscussListener discussListener) {
        super(context, R.layout.view_timeline_full, objects);

        mDiscussListener = discussListener;
        // The field initializer below runs before this constructor body, so this value is not
        // overwritten by the zero.
        padding = (int) context.getResources().getDimension(R.dimen.drawable_padding);
    }

    int padding = 0;

    @Override
    protected void initView(View convertView, Timeline item, int position) {
        setTextView(convertView, R.id.title, item.getTitle());
        setTextView(convertView, R.id.desc, item.getDesc());
        setTextView(convertView, R.id.time, item.getFormattedDate());
        TextView textView = setTextView(convertView, R.id.source, item.getSource());

        // The type is stored as a string, so the constant is converted before comparing.
        if (String.valueOf(StreamDetails.WITH_VIDEO).equals(item.getType())) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_content, 0, 0, 0);
            textView.setCompoundDrawablePadding(padding);

            String thumbnail = item.getThumbnail();
            // The play overlay appears only for video items that have a thumbnail.
            if (StringUtils.isEmpty(thumbnail)) {
                hideView(convertView, R.id.thumbnailPlay);
            } else {
                showView(convertView, R.id.thumbnailPlay);
            }

        } else {
            // Clears the icon and padding and hides the overlay, so a row bound earlier to a video
            // item does not keep them.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setCompoundDrawablePadding(0);

            hideView(convertView, R.id.thumbnailPlay);
        }

        String thumbnail = item.getThumbnail();
        setImageOrHide(convertView, R.id.thumbnail, thumbnail);

        View share = convertView.findViewById(R.id.share);
        share.setTag(item.getContentUrl());
        share.setOnClickListener(shareListener);

        View discuss = convertView.findViewById(R.id.discuss );
        discuss.setTag(item);
        discuss.setOnClickListener(discussListener);


        convertView.setTag(item);
    }


    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shares the URL that initView stored in the tag, then logs the share.
            IntentUtils.shareString(v.getContext(), v.getTag().toString(), "", R.string.share_title);
            AnalyticsImpl.get().logShare();
        }
    };

    View.OnClickListener discussListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // The instanceof check also rejects a null tag; with a null listener the tap does
            // nothing.
            if( tag instanceof Timeline ){
                if( mDiscussListener != null ){
                    mDiscussListener.startDiscuss((Timeline) tag);
                }
            }
        }
    };
}
