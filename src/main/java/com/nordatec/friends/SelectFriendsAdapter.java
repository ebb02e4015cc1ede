/*
 * Adds multi-selection to the friend list, keyed by profile id. toggle flips the membership of a
 * row's id in a set. updateSelected, called as each row is bound, shows action_button and bolds
 * the name for selected ids. The constructor keeps the caller's set itself and getSelected returns
 * it, so caller and adapter share one set.
 */
package com.nordatec.friends;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.nordatec.R;
import com.nordatec.greendao.model.WGProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFriendsAdapter extends FriendsAdapter {
    /**
     * The empty set here is replaced by the constructor's argument.
     */
    private Set<Long> selected = new HashSet<>();

    public SelectFriendsAdapter(Context context, List<WGProfile> objects, Set<Long> selected) {
        super(context, objects);

        this.selected = selected;
    }

    @Override
    protected void updateSelected(View convertView, WGProfile item) {
        // selected will contain friends selected by user
        int visibility = selected.contains(item.getId()) ? View.VISIBLE : View.GONE;

        View v = convertView.findViewById(R.id.action_button);
        if (v != null) {
            v.setVisibility(visibility);
        }

        TextView name = (TextView) convertView.findViewById(R.id.userName);
        // Both typefaces are set on each bind because reused rows would otherwise keep the
        // previous row's bold name.
        name.setTypeface(null, visibility == View.VISIBLE ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * toggle only updates the set and does not call notifyDataSetChanged, so the row shows the
     * change only when it is next bound.
     */
    public void toggle(int position) {
        WGProfile item = getItem(position);
        final Long id = item.getId();

        if (selected.contains(id)) {
            selected.remove(id);
        } else {
            selected.add(id);
        }
    }

    public Set<Long> getSelected() {
        return selected;
    }
}
