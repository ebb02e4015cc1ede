/*
 * Keeps a static Context for code that has none: getContext returns the one from setContext when
 * non-null, else the one given to the constructor, else null.
 */
package com.nordatec.helper;

import android.content.Context;

public class ContextHolder {
    private static Context mContext;
    private static Context mCurrContext;

    public ContextHolder(Context context) {
        mContext = context;
    }



    public static Context getContext() {
        if (mCurrContext != null)
            return mCurrContext;
        else
            return mContext;
    }

    public static void setContext(Context mCurrContext) {
        ContextHolder.mCurrContext = mCurrContext;
    }
}
