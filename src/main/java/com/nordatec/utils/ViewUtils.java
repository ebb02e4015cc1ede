package com.nordatec.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Helpers that fill a view found by id, or load images with the Universal Image Loader.
 */
public class ViewUtils {

    public static TextView setTextView(View parent, int id, CharSequence text) {
        TextView textView = (TextView) parent.findViewById(id);
        textView.setText(text);
        return textView;
    }

    public static void setImage(View parent, int id, String url) {
        setImage((ImageView) parent.findViewById(id), url);
    }

    /**
     * Shows the view and loads the URL into it; a null URL clears the image.
     */
    public static void setImage(ImageView view, String url) {
        setImage(view, url, null, null);
    }

    /**
     * Null options or listener mean the loader's defaults.
     */
    public static void setImage(ImageView view, String url, DisplayImageOptions options, ImageLoadingListener listener) {
        view.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(url, view, options, listener);
    }

    /**
     * Resource 0 clears and hides the view. A null view is ignored. A pending URL load for the
     * view is cancelled, so it cannot overwrite the resource.
     */
    public static void setImage(ImageView view, Integer resId) {
        if (view == null) {
            return;
        }
        ImageLoader.getInstance().cancelDisplayTask(view);
        if (resId == 0) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(resId);
            view.setVisibility(View.VISIBLE);
        }
    }
}
