package com.nordatec.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordatec.R;

/**
 * Base fragment: inflates getFragmentLayout() and toggles the progress view found by
 * getProgressViewId(). Without such a view, showProgress and hideProgress do nothing.
 */
public abstract class XFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    protected abstract int getFragmentLayout();

    /**
     * String resource of the title the host shows for this fragment.
     */
    public abstract int getTitle();

    protected int getProgressViewId() {
        return R.id.progress;
    }

    protected void showProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(int visibility) {
        View view = getView();
        View progress = view == null ? null : view.findViewById(getProgressViewId());
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }
}
