package com.nordatec.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatec.utils.ViewUtils;

import java.util.List;

/**
 * List adapter over a list it never changes; a null list counts as empty. Each row is inflated
 * from the layout given to the constructor and filled by initView.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mLayoutRes;
    private List<T> mItems;

    public AbstractListAdapter(Context context, int layoutRes) {
        this(context, layoutRes, null);
    }

    public AbstractListAdapter(Context context, int layoutRes, List<T> items) {
        mInflater = LayoutInflater.from(context);
        mLayoutRes = layoutRes;
        mItems = items;
    }

    /**
     * Replaces the items (null means none) and refreshes the list.
     */
    public void setItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutRes, parent, false);
        }
        initView(convertView, getItem(position), position);
        return convertView;
    }

    protected abstract void initView(View convertView, T item, int position);

    protected TextView setTextView(View parent, int id, CharSequence text) {
        return ViewUtils.setTextView(parent, id, text);
    }

    /**
     * Loads the URL into the image view; null clears it.
     */
    protected void setImage(View parent, int id, String url) {
        ViewUtils.setImage(parent, id, url);
    }

    protected void setImage(View parent, int id, int resId) {
        ViewUtils.setImage((ImageView) parent.findViewById(id), resId);
    }

    /**
     * Hides the image view when the URL is empty, otherwise shows it and loads the URL.
     */
    protected void setImageOrHide(View parent, int id, String url) {
        if (TextUtils.isEmpty(url)) {
            hideView(parent, id);
        } else {
            setImage(parent, id, url);
        }
    }

    protected void hideView(View parent, int id) {
        parent.findViewById(id).setVisibility(View.GONE);
    }

    protected void showView(View parent, int id) {
        parent.findViewById(id).setVisibility(View.VISIBLE);
    }
}
